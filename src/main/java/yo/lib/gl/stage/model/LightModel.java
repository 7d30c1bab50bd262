/*
 * Derives the stage's light colors from sun and moon elevation, cloud cover, precipitation and
 * thunder. update() recomputes sunlight, moonlight and the ambient color; it runs on each moment
 * change and on each change of the minimal ambient light. getOvercastSheetLightColor() computes
 * the overcast sheet color lazily and caches it until onThunderChange() or
 * invalidateOvercastSheetLight() clears the flag, and getCloudsLightColor() builds on that cached
 * value. Changes that affect rendering are reported by setting light on the delta returned by
 * requestDelta().
 */
package yo.lib.gl.stage.model;

import rs.lib.AppLog;
import rs.lib.util.StringUtil;
import base.app.color.ColorModelConverter;
import base.app.color.Hsl;

import weather.moment.MomentWeather;
import weather.moment.Precipitation;

import rs.lib.mp.astro.AstroPosition;
import rs.lib.mp.astro.AstroPositions;
import rs.lib.mp.color.ColorUtils;

import yo.lib.gl.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.gl.stage.model.light.MoonLightInterpolator;
import yo.lib.gl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;

/**
 * Manages light sources for stage
 */
public final class LightModel {


	/**
	 * Normal color of overcast light at day
	 */
	static public int NORMAL_OVERCAST_LIGHT_COLOR = 0xe8e8ff;

	/**
	 * Normal color of overcast sheet light at earth surface
	 */
	static public int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xffffff;

	public static final String MATERIAL_GROUND = "ground";
	
	public static final String MATERIAL_SNOW = "snow";
	
	public static final String MATERIAL_AIR_SNOW = "air_snow";
	
	static public float AIR_SNOW_REFLECTION_RATIO = 2.5F;
	static public float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5F;
	static public float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5F;

	static public float DEFAULT_SNOW_REFLECTION_RATIO = 1.5F;
	
	public static final String MATERIAL_LIGHT = "light";
	
	public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;

	private int mySunLightColor = 0xffffff;
	
	private int myMoonLightColor = 0xffffff;
	
	/**
	 * Result of update(): sunlight, or brighter moonlight, mixed toward the overcast color by
	 * cloud cover; other members read it through getAmbientLightColor().
	 */
	private int myAmbientLightColor = 0xffffff;

	/**
	 * Lower bound, 0..1, on the HSL lightness of the sunlight color, applied in update().
	 */
	private float myMinimalAmbientLight = 0;

	private int myOvercastSheetLightColor = 0xffffff;

	private float myFade = 0;
	
	/**
	 * Interpolator for sunlight color
	 */
	private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
	
	private MoonLightInterpolator myMoonLightInterpolator = new MoonLightInterpolator();

	private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator = new CloudLightForCleanSkyInterpolator();
	
	private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator = new OvercastSheetBrightnessInterpolator();
	
	private YoStageModel myModel;
	
	private MomentWeather myWeather;

	/**
	 * Cache flag for myOvercastSheetLightColor; false means the next getOvercastSheetLightColor()
	 * call recomputes it.
	 */
	private boolean myValidOvercastSheetLight;
	

	public LightModel(YoStageModel model) {
		myModel = model;
		myWeather = model.momentModel.weather;
	}
	
	/**
	 * Re-calculates all that depends on sun position and overcast density
	 */
	private void update () {
		AstroPositions astroPositions = myModel.getAstro().positions;
		AstroPosition astroPosition = astroPositions.sunPosition;
		// When either position is missing, all colors keep their previous values and no delta is
		// requested.
		if(astroPosition == null) {
			AppLog.log("LightModel, myModel.astro.sunPosition missing");
			return;
		}
		if(astroPositions.moonPosition == null) {
			AppLog.log("LightModel, moonPosition missing");
			return;
		}
		double sunLevel = astroPosition.elevation;

		int newSunlightColor = (Integer) mySunlightColorInterpolator.get((float)sunLevel);
		// Raises only the HSL lightness and keeps hue and saturation; e.g. with a minimum of 0.3,
		// a night color of lightness 0.1 is rebuilt at 0.3, while a daylight color above 0.3 is
		// kept as is.
		ColorModelConverter.rgbToHsl(newSunlightColor, myTempHsl);
		float brightness = myTempHsl.getLightness();
		if(brightness < myMinimalAmbientLight) {
			myTempHsl.setLightness(myMinimalAmbientLight);
			newSunlightColor = ColorModelConverter.hslToRgb(myTempHsl);
		}
		mySunLightColor = newSunlightColor;
		
		double moonLevel = astroPositions.moonPosition.elevation;
		myMoonLightColor = (Integer) myMoonLightInterpolator.get((float)moonLevel);
		
		int lightColor = mySunLightColor;
		String phenomenon = myWeather.sky.clouds.getValue();
		// Moonlight can replace sunlight only with the moon above the horizon and a cloud value
		// other than clear or fair, and only when its luminance is higher.
		boolean checkMoon = moonLevel > 0 && StringUtil.notEqual(phenomenon, "clear") && StringUtil.notEqual(phenomenon, "fair");
		if (checkMoon) {
			float sunLightLuminance = ColorUtils.getLuminance(mySunLightColor);
			float moonLightLuminance = ColorUtils.getLuminance(myMoonLightColor);
			if (moonLightLuminance > sunLightLuminance) {
				lightColor = myMoonLightColor;
			}
		}
		
		float cloudCover = myWeather.sky.getCloudCover();
		// Zero cover skips the overcast computation; otherwise cover is the mix weight toward the
		// overcast color.
		if (cloudCover != 0) {
			int overcastLightColor = computeOvercastLightColor();
			lightColor = ColorUtils.mix(lightColor, overcastLightColor, cloudCover);
		}
		
		// A light delta is requested only when the ambient color actually changes.
		if (myAmbientLightColor == lightColor) {
			return;
		}
		
		myAmbientLightColor = lightColor;
		myModel.requestDelta().light = true;
	}

	/**
	 * While precipitation is active, compresses brightness in 0.8..1 into 0.8..v2. For snow or
	 * hail v2 is 1, so 0.9 stays 0.9; for any other mode v2 is 0.8, so 0.9 becomes 0.8 + 0.1 * 0 /
	 * 0.2 = 0.8. Values below 0.8 or above 1 pass through unchanged.
	 */
	private float adjustBrightnessWithPrecipitation(float brightness) {
		Precipitation precipitation = myWeather.sky.precipitation;
		if(precipitation.isActive()) {
			float v1 = 0.8F;
			float v2 = ("snow".equals(precipitation.mode) || "hail".equals(precipitation.mode)) ? 1 : 0.8F;
			if(brightness >= v1) {
				if(brightness <= 1) {
					brightness = v1 + (brightness - v1) * (v2 - v1)/(1 - v1);
				}
			}
		}
		return brightness;
	}

	/**
	 * Takes the sunlight luminance as brightness, so the overcast tint follows the sun's
	 * brightness; during a thunderstorm the darker grey base is used.
	 */
	private int computeOvercastLightColor () {
    	int lightColor = NORMAL_OVERCAST_LIGHT_COLOR;
		float light = ColorUtils.getLuminance(mySunLightColor);
		if (myModel.getWeather().sky.thunderstorm.getValue()){
			lightColor = THUNDERSTORM_LIGHT_COLOR;
	     }
		float brightness = adjustBrightnessWithPrecipitation(light);

	     return ColorUtils.applyBrightness(lightColor, brightness);
		
	 }
    
	/**
	 * The sun elevation read here is fixed into the cache; later sun movement is not reflected
	 * until the flag is cleared.
	 */
	public int getOvercastSheetLightColor() {
		if (myValidOvercastSheetLight) {
			return myOvercastSheetLightColor;
		}
		myValidOvercastSheetLight = true;
		
		double sunLevel = myModel.getAstro().positions.sunPosition.elevation;
		
    	float pureBrightness = ((Float)myOvercastSheetBrightnessInterpolator.get((float)sunLevel)).floatValue();
    	
		float brightness = adjustBrightnessWithPrecipitation(pureBrightness);
		
	    int lightColor = NORMAL_OVERCAST_SHEET_LIGHT_COLOR;
		MomentWeather weather = myModel.getWeather();
		int color;
		if (weather.sky.thunderstorm.getValue()) {
			// Above elevation 3 the storm caps brightness at 0.6.
			if (sunLevel > 3) {
				brightness = Math.min(0.6F, brightness);
			}
			color = ColorUtils.applyBrightness(lightColor, brightness);
			YoStageModel model = myModel;
			// During a flash the color blends toward white with alpha 0.5 plus the cover alpha,
			// capped at 1; e.g. power 0.6 gives cover 0.3 and alpha 0.8.
			if(model.thunder.isFlash()) {
				float alpha = Math.min(1, 0.5F + model.thunder.findFlashCoverAlpha());
				color = ColorUtils.blend(color, alpha, 0xffffff);
			}
		}
		else {
			color = ColorUtils.applyBrightness(lightColor, brightness);
		}
		
	    myOvercastSheetLightColor = color;
	    return color;
    }
    
    
    private Hsl myTempHsl = new Hsl();
	private Hsl myTempHsl2 = new Hsl();
	
	
	/**
	 * Calculates light color for clouds
	 */
	public int getCloudsLightColor() {
		// Cloudy skies tint a blue base, a greyer one during thunder, by the overcast sheet color;
		// a cloudless sky takes its cloud light straight from the sun-altitude interpolator.
		boolean clouds = myWeather.sky.isCloudy();
		if (clouds) {
			int lightColor = myModel.getWeather().sky.thunderstorm.getValue() ? 0xa3b9cc : 0xbcd5eb;
			int overcastSheetColor = getOvercastSheetLightColor();
	    	return ColorUtils.multiply(lightColor, overcastSheetColor);
	    } else {
			double sunAltitude = myModel.getAstro().positions.sunPosition.elevation;
	    	 return ((Integer)myCloudLightForCleanSkyInterpolator.get((float)sunAltitude)).intValue();
	     }
		
    }
	
    
    /**
     * Compares the ambient luminance with 0.5, so it reflects the last update() result.
     */
    public boolean isDarkForHuman() {
	    return ColorUtils.getLuminance(myAmbientLightColor) < 0.5F;
    }
    
    
    
    public float findAmbientLightLuminance() {
    	return ColorUtils.getLuminance(getAmbientLightColor());
    }
    
    public int getSunLightColor() {
	    return mySunLightColor;
    }

    /**
     * 0..1; at 1 the sky gradient is hidden.
     */
    public float getFade() {
	    return myFade;
    }

    /**
     * A light delta is requested only on a real change.
     */
    public void setFade(float value) {
	    if (myFade == value) return;
	    myFade = value;
	    myModel.requestDelta().light = true;
    }

    public int getAmbientLightColor() {
	    return myAmbientLightColor;
    }
	
	/**
	 * @param v 0..1
	 */
	public void setMinimalAmbientLight(float v) {
		if(myMinimalAmbientLight == v) return;
		myMinimalAmbientLight = v;
		// Recomputes at once so the new floor applies without waiting for a moment change.
		update();
	}
	
	
	void onMomentModelChange () {
		update();
	}
	
	/**
	 * Drops the cached sheet color so the next read reflects the current flash state, and flags
	 * light for redraw.
	 */
	void onThunderChange() {
		myValidOvercastSheetLight = false;
    	myModel.requestDelta().light = true;
	}
	
	
	public void invalidateOvercastSheetLight() {
		myValidOvercastSheetLight = false;
	}
	
	public void dispose() {
		
	}
}
