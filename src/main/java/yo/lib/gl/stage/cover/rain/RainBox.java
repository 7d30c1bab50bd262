/*
 * Shows a rain sheet and a looping rain sound that follow the stage model's precipitation, wind
 * and ambient light. The sheet is created the first time content becomes visible, so update,
 * reflectLight, doLayout and doStageChange assume doContentVisible(true) has already run.
 * doStageChange reruns update on weather or full changes, and reruns reflectLight on light changes
 * while the sheet is visible. The sound loop is created on the first raining update; after that
 * only its volume, enabled and playing state change. doDispose frees both the loop and the sheet.
 */
package yo.lib.gl.stage.cover.rain;

import java.util.HashMap;

import rs.lib.AppLog;
import app.texture.BaseTexture;
import lib.base.sound.SoundLoop;
import rs.lib.util.StringUtil;

import weather.moment.Precipitation;
import weather.moment.PrecipitationIntensity;
import weather.moment.PrecipitationIntensity.Intensity;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.audio.SoundManager;

import yo.lib.gl.stage.StagePartBox;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class RainBox extends StagePartBox {
    public static final float VOLUME_FACTOR = 1.0f;
    private String myIntensitySoundId;
    private RainSheet mySheet;
    private SoundLoop mySoundLoop;

    public RainBox(YoStage yoStage) {
        super(yoStage);
    }

    /**
     * Sheet alpha is the intensity's alphaFactor multiplied by an alpha looked up from the ambient
     * light's brightness. An unknown intensity id is logged and falls back to "regular", while a
     * null id leaves the alpha unchanged.
     */
    private void reflectLight() {
        float brightness = ColorUtils.getBrightness(getModel().light.getAmbientLightColor());
        float alpha = (Float) AmbientBrightnessToRainAlphaInterpolator.instance.get(brightness);
        String intensityId = getModel().momentModel.weather.sky.precipitation.intensity;
        if (intensityId == null) {
            AppLog.warn("RainBox, intensity = null, skipped");
        } else {
            HashMap intensities = PrecipitationIntensity.intensities;
            Intensity intensity = (Intensity) intensities.get(intensityId);
            if (intensity == null) {
                AppLog.error("Unexpected rain intensity:\"" + intensityId + "\"");
                intensity = (Intensity) intensities.get("regular");
            }
            this.mySheet.setAlpha(intensity.alphaFactor * alpha);
        }
    }

    private void update() {
        // When it is not raining, the sheet is hidden and the sound stopped, and the wind, density
        // and light settings keep their old values.
        Precipitation precipitationState = getModel().momentModel.weather.sky.precipitation;
        boolean isRaining = precipitationState.isRaining();
        this.mySheet.setVisible(isRaining);
        if (!isRaining) {
            updateSound(null);
            return;
        }
        String intensityId = precipitationState.intensity;
        float density = precipitationState.getDensity();
        float windSpeed2d = getModel().getWindSpeed2d();
        // An unknown (NaN) wind speed falls back to 5 m/s, the same value the sheet is given when
        // it is created.
        if (Float.isNaN(windSpeed2d)) {
            AppLog.warn("RainBox.findRainAngle(), wind speed is unknown.");
            windSpeed2d = 5.0f;
        }
        this.mySheet.setWindSpeedMs(windSpeed2d);
        this.mySheet.setDensity(density);
        updateSound(intensityId);
        reflectLight();
    }

    /**
     * Returns early when there is no sound manager, leaving the stored id unchanged. It also
     * returns when the id matches the last one applied, so repeated updates at the same intensity
     * do not reset the loop. A null id stops the loop but keeps it for reuse.
     */
    private void updateSound(String intensitySoundId) {
        SoundManager soundManager = getSoundManager();
        if (soundManager == null) {
            return;
        }
        if (StringUtil.areEqual(this.myIntensitySoundId, intensitySoundId)) {
            return;
        }
        this.myIntensitySoundId = intensitySoundId;
        if (intensitySoundId == null) {
            if (this.mySoundLoop != null) {
                this.mySoundLoop.setPlaying(false);
            }
            return;
        }
        if (this.mySoundLoop == null) {
            this.mySoundLoop = new SoundLoop(soundManager, "yolib/rain_universal1.ogg");
            this.mySoundLoop.priority = 10;
        }
        // Volume by intensity id: "light" gives 0.3, "regular" gives 1.0 × 0.6 = 0.6, and any
        // other id gives 1.0. The result is then multiplied by VOLUME_FACTOR (1.0) and clamped to
        // the range 0 to 1.
        float volume = "light".equals(intensitySoundId) ? 0.3f : 1.0f;
        if ("regular".equals(intensitySoundId)) {
            volume *= 0.6f;
        }
        volume *= VOLUME_FACTOR;
        this.mySoundLoop.setPan(0.0f);
        this.mySoundLoop.setVolume(Math.min(1.0f, Math.max(0.0f, volume)));
        // The loop is marked as playing but is enabled only while content plays. doContentPlay
        // switches the enabled state later without touching the playing state.
        this.mySoundLoop.setEnabled(isContentPlay());
        this.mySoundLoop.setPlaying(true);
    }

    @Override
    protected void doContentPlay(boolean play) {
        // This assumes the sheet already exists, that is, that content has been made visible at
        // least once.
        this.mySheet.setPlay(play);
        if (this.mySoundLoop != null) {
            this.mySoundLoop.setEnabled(play);
        }
    }

    @Override
    protected void doContentVisible(boolean visible) {
        // Hiding content only disables the sheet; it stays a child of this box and is reused when
        // content is shown again.
        if (!visible) {
            if (this.mySheet != null) {
                this.mySheet.setEnabled(false);
            }
            return;
        }
        if (this.mySheet == null) {
            // Takes its texture from the stage's texture controller, so the rain texture task must
            // have loaded before content is first shown.
            this.mySheet = new RainSheet((BaseTexture) yostage.getTextureController().rainTextureTask.texture);
            addChild(this.mySheet);
            // The sheet starts hidden, and the update call below decides whether it shows.
            this.mySheet.setVisible(false);
            this.mySheet.setEnabled(isContentVisible());
            this.mySheet.setWindSpeedMs(5.0f);
            AppLog.debug("isContentPlay()=" + isContentPlay());
            this.mySheet.setPlay(isContentPlay());
        }
        update();
        this.mySheet.setEnabled(true);
    }

    @Override
    protected void doDispose() {
        if (this.mySoundLoop != null) {
            this.mySoundLoop.dispose();
            this.mySoundLoop = null;
        }
        // The sheet is disposed only if it has not been disposed already, and the reference is
        // dropped in either case.
        if (this.mySheet != null) {
            if (!this.mySheet.isDisposed()) {
                this.mySheet.dispose();
            }
            this.mySheet = null;
        }
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        // The sheet is sized to the box in whole pixels and placed at the box's center point.
        this.mySheet.setSize((int) getWidth(), (int) getHeight());
        this.mySheet.setX(getWidth() / 2.0f);
        this.mySheet.setY(getHeight() / 2.0f);
    }

    @Override
    protected void doStageChange(DeltaEvent event) {
        YoStageModelDelta yoStageModelDelta = (YoStageModelDelta) event.data;
        // Weather or full changes rerun the whole update. Light-only changes just recompute the
        // alpha, and only while the sheet is showing rain.
        if (yoStageModelDelta.all || yoStageModelDelta.weather) {
            update();
        }
        if (this.mySheet.isVisible()) {
            if (yoStageModelDelta.light) {
                reflectLight();
            }
        }
    }

    public RainSheet getSheet() {
        return this.mySheet;
    }
}
