/*
 * Supplies the base interpolator with a fixed table of four key-to-color points in ascending key
 * order, and the base class does all the lookup work.
 */
package yo.lib.gl.stage.model.light;

import kit.base.ColorPoint;
import kit.base.color.BaseInterpolator;

public class CloudLightForCleanSkyInterpolator extends BaseInterpolator {
	public CloudLightForCleanSkyInterpolator(){
		super(createInput());
	}

	private static ColorPoint[] createInput() {
		return new ColorPoint[] {new ColorPoint(-10, 0x172E60), new ColorPoint(5, 0xFAD9D9), new ColorPoint(8, 0xFFFFFF), new ColorPoint(25, 0xFFFFFF)};
	}
}
