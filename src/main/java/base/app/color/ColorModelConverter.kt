/*
 * colorToHsl splits a colour into 0 to 1 channels and writes hue in degrees, saturation and
 * lightness into a caller's Hsl; hslToColor reverses it.
 */
package base.app.color

import kotlin.math.abs

/**
 * Converts 0xRRGGBB colours to HSL and back.
 */
object ColorModelConverter {
    /** Fills out and returns it. */
    @JvmStatic
    fun colorToHsl(color: Int, out: Hsl): Hsl {
        val r = (color shr 16 and 0xff) / 255f
        val g = (color shr 8 and 0xff) / 255f
        val b = (color and 0xff) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val chroma = max - min
        val lightness = (max + min) / 2
        out.lightness = lightness
        // For 0xFF8000: r 1, g about 0.502, b 0, so chroma 1, lightness 0.5, saturation 1 / (1 -
        // 0) = 1.
        out.saturation = if (chroma == 0f) 0f else chroma / (1 - abs(2 * lightness - 1))
        out.hue = when {
            chroma == 0f -> 0f
            // Adding 6 keeps the hue non-negative when b is above g, since % keeps the dividend's
            // sign; 0xFF8000 gives 60 × 0.502 ≈ 30.
            max == r -> 60 * (((g - b) / chroma + 6) % 6)
            max == g -> 60 * ((b - r) / chroma + 2)
            else -> 60 * ((r - g) / chroma + 4)
        }
        return out
    }

    @JvmStatic fun rgbToHsl(color: Int, out: Hsl): Hsl = colorToHsl(color, out)

    @JvmStatic
    fun hslToColor(hsl: Hsl): Int {
        val chroma = (1 - abs(2 * hsl.lightness - 1)) * hsl.saturation
        val sector = hsl.hue / 60
        val second = chroma * (1 - abs(sector % 2 - 1))
        val offset = hsl.lightness - chroma / 2
        // Hue 360 gives sector 6, which falls to the last branch with second 0, so it comes out
        // red like hue 0.
        val (r, g, b) = when (sector.toInt()) {
            0 -> Triple(chroma, second, 0f)
            1 -> Triple(second, chroma, 0f)
            2 -> Triple(0f, chroma, second)
            3 -> Triple(0f, second, chroma)
            4 -> Triple(second, 0f, chroma)
            else -> Triple(chroma, 0f, second)
        }
        // Rounding can overshoot slightly, so each channel is clamped to 0 to 255.
        fun channelValue(channel: Float) = Math.round((channel + offset) * 255).coerceIn(0, 255)
        return (channelValue(r) shl 16) or (channelValue(g) shl 8) or channelValue(b)
    }

    @JvmStatic fun hslToRgb(hsl: Hsl): Int = hslToColor(hsl)
}
