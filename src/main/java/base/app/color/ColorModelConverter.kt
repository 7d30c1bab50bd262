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
        val d = max - min
        val l = (max + min) / 2
        out.lightness = l
        out.saturation = if (d == 0f) 0f else d / (1 - abs(2 * l - 1))
        out.hue = when {
            d == 0f -> 0f
            max == r -> 60 * (((g - b) / d + 6) % 6)
            max == g -> 60 * ((b - r) / d + 2)
            else -> 60 * ((r - g) / d + 4)
        }
        return out
    }

    @JvmStatic fun rgbToHsl(color: Int, out: Hsl): Hsl = colorToHsl(color, out)

    @JvmStatic
    fun hslToColor(hsl: Hsl): Int {
        val c = (1 - abs(2 * hsl.lightness - 1)) * hsl.saturation
        val h = hsl.hue / 60
        val x = c * (1 - abs(h % 2 - 1))
        val m = hsl.lightness - c / 2
        val (r, g, b) = when (h.toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        fun byte(v: Float) = Math.round((v + m) * 255).coerceIn(0, 255)
        return (byte(r) shl 16) or (byte(g) shl 8) or byte(b)
    }

    @JvmStatic fun hslToRgb(hsl: Hsl): Int = hslToColor(hsl)
}
