/*
 * Builds the sunlight color table for the base interpolator and picks one of two seven-point
 * tables, both in ascending key order, by a global log flag.
 */
package yo.lib.gl.stage.model.light;

import rs.lib.AppLog;
import kit.base.ColorPoint;
import kit.base.color.BaseInterpolator;

public class SunlightColorInterpolator extends BaseInterpolator {

	/**
	 * This is public and not final, so the moon interpolator reads it for its first point, and any
	 * change shows up only in tables built after it.
	 */
	public static int NIGHT_LIGHT_COLOR = 0x1D314D;

	public SunlightColorInterpolator(){
		super(createInput());
	}

	private static ColorPoint[] createInput() {
		// The flag is read once per construction, so changing it later leaves existing
		// interpolators unchanged.
		if(AppLog.alternativeMode)
			return new ColorPoint[]{new ColorPoint(-12, 0x3C5F7D), new ColorPoint(0, 0x3C5F7D), new ColorPoint(1, 0x3C5F7D), new ColorPoint(2, 0xAC7B57), new ColorPoint(4, 0xFAD9D9), new ColorPoint(7, 0xFFFFFF), new ColorPoint(25, 0xFFFFFF)};
		else
			return new ColorPoint[]{new ColorPoint(-10, NIGHT_LIGHT_COLOR), new ColorPoint(-5, 0x563D2B), new ColorPoint(-3, 0x916748), new ColorPoint(2, 0xAC7B57), new ColorPoint(4, 0xFAD9D9), new ColorPoint(7, 0xFFFFFF), new ColorPoint(25, 0xFFFFFF)};
	}
}
