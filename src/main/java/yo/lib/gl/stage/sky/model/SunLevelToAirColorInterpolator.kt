package yo.lib.gl.stage.sky.model

import kit.base.ColorPoint
import kit.base.color.BaseInterpolator

/**
 * Colour of clear air by sun elevation in degrees.
 */
class SunLevelToAirColorInterpolator : BaseInterpolator(arrayOf(
    ColorPoint(-12f, 0x152232), ColorPoint(-6f, 0x3B4C66), ColorPoint(0f, 0x9C8F93), ColorPoint(5f, 0xC9D4E1), ColorPoint(20f, 0xD6E4F2)))
