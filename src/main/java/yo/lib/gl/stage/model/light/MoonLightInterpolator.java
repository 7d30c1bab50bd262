/*
 * Feeds the base interpolator two key-to-color points, the first being the night light color
 * shared with the sunlight interpolator.
 */
package yo.lib.gl.stage.model.light;

import kit.base.ColorPoint;
import kit.base.color.BaseInterpolator;

public class MoonLightInterpolator extends BaseInterpolator {
	public MoonLightInterpolator(){
		super(createInput());
	}

	private static ColorPoint[] createInput() {
		return new ColorPoint[] {new ColorPoint(0, SunlightColorInterpolator.NIGHT_LIGHT_COLOR), new ColorPoint(20, 0x264167)};
	}
}
