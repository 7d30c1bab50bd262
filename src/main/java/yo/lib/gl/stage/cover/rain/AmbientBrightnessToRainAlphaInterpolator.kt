package yo.lib.gl.stage.cover.rain

import kit.base.color.FloatInterpolator

/**
 * Alpha of the rain sheet by ambient brightness: faint in the dark, clear by day.
 */
class AmbientBrightnessToRainAlphaInterpolator : FloatInterpolator(floatArrayOf(0f, 0.3f, 1f), floatArrayOf(0.15f, 0.4f, 0.7f)) {
    companion object {
        /**
         * Stateless, so one shared instance serves every caller.
         */
        @JvmField val instance = AmbientBrightnessToRainAlphaInterpolator()
    }
}
