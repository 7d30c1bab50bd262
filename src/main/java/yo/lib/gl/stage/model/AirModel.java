package yo.lib.gl.stage.model;

import core.lib.color.AlphaColor;

import rs.lib.mp.color.ColorUtils;

import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SunLevelToAirColorInterpolator;
import yo.lib.gl.stage.sky.model.SunLevelToMistColor;

/**
 * Manages air color (lit by sun, moon and other) and mist K or air opaqueness percent.
 */
public final class AirModel {
	/**
	 * to make clear air visible we need to have arbitrary mist K increase it's size
	 */
	static public float CLEAN_AIR_K = (float)-Math.log(0.5) / 7000;

	/**
	 * Day light color
	 */
	public int	color = 0xffffff;

	/**
	 * mist color
	 */
	public int mistColor = 0xffffff;
	
	/**
	 * mist K or air opaqueness percent
	 */
	private float myMistK = 0;

	/**
	 * interpolator for day light color
	 */
	private SunLevelToAirColorInterpolator mySunLevelToAirColorInterpolator = new SunLevelToAirColorInterpolator();

	private YoStageModel myModel;

	public AirModel(YoStageModel model) {
		myModel = model;
	}


	public void dispose() {
	}

	/**
	* Affected by sun level and cloud cover
	*/
	private int computeAirColor() {
		// Read on every call; LightModel caches this value until the thunder state changes or
		// invalidateOvercastSheetLight() runs.
		int backgroundSkyColor = myModel.light.getOvercastSheetLightColor();
		int backgroundSkyColor0 = ColorUtils.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, backgroundSkyColor);
		double sunLevel = myModel.momentModel.astro.positions.sunPosition.elevation;
		// The interpolator maps sun elevation in degrees to an RGB color.
		int value = ((Integer)mySunLevelToAirColorInterpolator.get((float)sunLevel));
		// we need to make clear air not completely clear
		value = ColorUtils.overlay(value, findDistanceMistCover(7000));
		// this weight traslates our color to background sky color in overcast weather
		float cloudCover = myModel.momentModel.weather.sky.getCloudCover();
		// cloudCover is the mix weight: 0 keeps the sun-based color, 1 gives the overcast sky
		// color.
		return ColorUtils.mix(value, backgroundSkyColor0, cloudCover);
	}

	/**
	 * colored fog interpolator goes here
	 */
	private int computeMistColor() {
		int backgroundSkyColor = myModel.light.getOvercastSheetLightColor();
		int backgroundSkyColor0 = ColorUtils.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, backgroundSkyColor);
		double sunLevel = myModel.momentModel.astro.positions.sunPosition.elevation;
		int value = ((Integer) SunLevelToMistColor.instance.get((float)sunLevel));
		// this weight translates mist color to background sky color in overcast weather
		float cloudCover = myModel.momentModel.weather.sky.getCloudCover();
		return ColorUtils.mix(value, backgroundSkyColor0, cloudCover);
	}

	public float getMistK() {
		return myMistK;
	}
	
	/**
	 * asks rendering side to update
	 */
	private void updateAirColor () {
		int newColor = computeAirColor();
		// Unchanged colors request no delta, so no redraw happens when nothing moved.
		if (this.color == newColor) return;
		this.color = newColor;
		YoStageModelDelta delta = myModel.requestDelta();
		delta.light = true;
		delta.air = true;
	}

	/**
	 * asks rendering side to update
	  */
	private void updateMistK () {
		// A visibility of 7000 m gives the same K as CLEAN_AIR_K, because both use ln(2) divided
		// by distance.
		float newMistK = computeMistK(getVisibilityM());
		if (myMistK == newMistK) return;
		myMistK = newMistK;
		YoStageModelDelta delta = myModel.requestDelta();
		delta.light = true;
		delta.air = true;
	}
	
	
	public float distanceAirAlpha (float distance) {
		// Air is never fully transparent: K is at least CLEAN_AIR_K, so at 7000 m the alpha is at
		// least 0.5.
		float k = myMistK > CLEAN_AIR_K ? myMistK : CLEAN_AIR_K;
		return (float) (1 - Math.exp(-k * distance));
	}

	public AlphaColor distanceAlphaColor (float distance) {
		float opacityAlpha = distanceAirAlpha(distance);
		
		return new AlphaColor(this.color, opacityAlpha);
	}
	
	public AlphaColor distanceMistAlphaColor (float distance) {
		return distanceMistAlphaColor(distance, null);
	}
	
	
	public int distanceMistCover(float distance) {
		float distanceK = myMistK;
		// This alpha is not clamped. With K of zero it is 0, and with large products it approaches
		// 255.
		int alpha = (int)(255 * (1 - Math.exp(-distanceK * distance)));
		// The alpha goes in the top byte. mistColor must hold only 24 bits, or the add would carry
		// into the alpha.
		return (alpha << 24) + mistColor;
	}

	public int findDistanceAirCover(float distance) {
		// At 7000 m with clear air, 255 * (1 - 0.5) gives alpha 127.
		int alpha = (int)(255 * (1 - Math.exp(-Math.max(CLEAN_AIR_K, myMistK) * distance)));
		if( alpha < 0)
			alpha = 0;
		if( alpha > 255)
			alpha = 255;
		return (alpha << 24) + color;
	}


	public int findDistanceMistCover(float distance) {
		int alpha = (int)(255 * (1 - Math.exp(-myMistK * distance)));
		if( alpha < 0)
			alpha = 0;
		if( alpha > 255 )
			alpha = 255;
		return (alpha << 24) + mistColor;
	}


	/**
	 * When out is given it is reused and filled in place, which avoids allocating; with null a new
	 * object is made.
	 */
	public AlphaColor distanceMistAlphaColor (float distance, AlphaColor out) {
		if (out == null) {
			out = new AlphaColor();
		}
		float distanceK = myMistK;
		float alpha = (float)(1 - Math.exp(- distanceK * distance));
		out.color = mistColor;
		out.alpha = alpha;
		return out;
	}
	
	
	public float getVisibilityM() {
		return myModel.momentModel.weather.visibility.getMeters();
	}

	/* event listeners */

	void onMomentModelChange() {
        // K is updated before color, although computeAirColor reads myMistK through
        // findDistanceMistCover.
        updateMistK();
        updateAirColor();
	}

	/**
	 * re-calc all dependencies
	 */
	void onThunderChange() {
		// air is flagged even when neither color changes, so a flash always reaches the renderer.
		myModel.requestDelta().air = true;
		updateMistColor();
		updateAirColor();
	}

	/**
	 * Re-computes mist color and asks rendering side to update
	 */
	public void updateMistColor () {
		int newMistColor = computeMistColor();
		if (mistColor == newMistColor) return;
		mistColor = newMistColor;
		// requestDelta() is called twice; both flags land on the delta it returns.
		myModel.requestDelta().light = true;
		myModel.requestDelta().air = true;
	}

	/**
	 * Mist K for the given visibility
	 */
	static public float computeMistK (float visibilityM) {
		if(Float.isNaN(visibilityM)) {
			return 0;
		}

		// Zero visibility would divide by zero; 1 m is used instead, which gives K of about 0.693.
		if(visibilityM == 0){
			visibilityM = 1;
		}

		// K=ln(2)/distance, where distance is where visibility becomes 50%
		float k = (float)-Math.log(0.5) / visibilityM;
		return k;
	}
}
