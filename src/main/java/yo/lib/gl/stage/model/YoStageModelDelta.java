package yo.lib.gl.stage.model;

import yo.lib.mp.model.location.moment.MomentModelDelta;

/**
 * Describes type of changes that have happened in stage model.
 */
public final class YoStageModelDelta {

	/**
	 * Entire model
	 */
	public boolean all = false;

	public boolean light = false;

	/**
	 * Anything related to the weather: clouds, rain and so on. 
	 * All objects that can behave differently at rainy, snowy, cloudy and so on weather. 
	 */
	public boolean weather = false;
	
	/**
	 * Air color or mist changed
	 */
	public boolean air = false;
	
	/**
	 * Day is changed : high => low or low => high
	 */
	public boolean day = false;
	
	/**
	 * Landscape related properties, like color filter
	 */
	public boolean landscape = false;
	
	/**
	 * re-launch photo landscapes animation
	 */
	public boolean animatePhotoLandscapes = false;
	
	public YoStageModel model;
	
	public float uin = 0;
	
	public MomentModelDelta momentModelDelta;
	
	private static float ourUin = 0;
	
	/**
	 * Each delta gets an increasing id. It is a float, so ids stop being exact after 2^24.
	 */
	public YoStageModelDelta() {
		uin = ++ourUin;
	}
	
	@Override
	public String toString() {
		// The text lists only the flags that are set, one per line. landscape and
		// animatePhotoLandscapes are not listed.
		String s = "";
		if (all) {
			s += "\nall";
		}
		if (momentModelDelta != null) {
			s += "\nmomentModelDelta...\n" + momentModelDelta;
		}
		if (weather) {
			s += "\nweather";
		}
		if (air) {
			s += "\nair";
		}
		if (day) {
			s += "\nday";
		}
		if (light) {
			s += "\nlight";
		}
		return s;
	}
}
