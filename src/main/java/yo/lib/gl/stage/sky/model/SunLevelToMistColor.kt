package yo.lib.gl.stage.sky.model

import kit.base.ColorPoint
import kit.base.color.BaseInterpolator

/**
 * Colour of mist by sun elevation in degrees.
 */
class SunLevelToMistColor : BaseInterpolator(arrayOf(
    ColorPoint(-12f, 0x20262E), ColorPoint(-4f, 0x5A616B), ColorPoint(0f, 0xA9A3A3), ColorPoint(6f, 0xDCDCDC), ColorPoint(20f, 0xEEEEEE))) {
    companion object {
        /**
         * One shared interpolator for all callers.
         */
        @JvmField val instance = SunLevelToMistColor()
    }
}
