package yo.lib.gl.stage.model.light

import kit.base.color.FloatInterpolator

/**
 * Brightness of the overcast sheet by sun elevation in degrees: dim at night, full by day.
 */
class OvercastSheetBrightnessInterpolator : FloatInterpolator(floatArrayOf(-12f, -6f, 0f, 6f, 20f), floatArrayOf(0.12f, 0.25f, 0.55f, 0.85f, 1f))
