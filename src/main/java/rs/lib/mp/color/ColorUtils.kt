package rs.lib.mp.color

/**
 * Arithmetic on 0xRRGGBB colours (0xAARRGGBB where an alpha is named).
 */
object ColorUtils {
    /**
     * Channel readers ignore the top byte, so an alpha in an 0xAARRGGBB input drops out of the
     * result.
     */
    private fun r(c: Int) = c shr 16 and 0xff
    private fun g(c: Int) = c shr 8 and 0xff
    private fun b(c: Int) = c and 0xff
    /**
     * Each channel is clamped to 0 to 255, so a ratio or brightness outside 0 to 1 saturates
     * instead of spilling into the next channel.
     */
    private fun rgb(r: Int, g: Int, b: Int) = (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /** Channel by channel, as if one colour filtered the other. */
    @JvmStatic
    fun multiply(c1: Int, c2: Int): Int = rgb(r(c1) * r(c2) / 255, g(c1) * g(c2) / 255, b(c1) * b(c2) / 255)

    /** From c1 at ratio 0 to c2 at ratio 1. */
    @JvmStatic
    fun mix(c1: Int, c2: Int, ratio: Float): Int = rgb(
        Math.round(r(c1) + (r(c2) - r(c1)) * ratio),
        Math.round(g(c1) + (g(c2) - g(c1)) * ratio),
        Math.round(b(c1) + (b(c2) - b(c1)) * ratio)
    )

    /** top laid over bottom with the given opacity. */
    @JvmStatic
    fun blend(top: Int, alpha: Float, bottom: Int): Int = mix(bottom, top, alpha)

    /** An 0xAARRGGBB cover laid over color. */
    @JvmStatic
    fun overlay(color: Int, cover: Int): Int = blend(cover and 0xffffff, (cover ushr 24) / 255f, color)

    /**
     * Alpha is rounded into the top byte. Alpha 1 gives 0xFF, which sets the sign bit and makes
     * the Int negative.
     */
    @JvmStatic
    fun withAlpha(rgb: Int, alpha: Float): Int = (Math.round(alpha * 255) shl 24) or (rgb and 0xffffff)

    /** Perceived lightness, 0 to 1 (Rec. 601 weights). */
    @JvmStatic
    fun getLuminance(c: Int): Float = (0.299f * r(c) + 0.587f * g(c) + 0.114f * b(c)) / 255f

    /** The brightest channel, 0 to 1 (the B of HSB). */
    @JvmStatic
    fun getBrightness(c: Int): Float = maxOf(r(c), g(c), b(c)) / 255f

    /** Each channel scaled by brightness, capped at 255. */
    @JvmStatic
    fun applyBrightness(c: Int, brightness: Float): Int =
        rgb(Math.round(r(c) * brightness), Math.round(g(c) * brightness), Math.round(b(c) * brightness))

    /** "#RRGGBB", "0xRRGGBB" or "RRGGBB"; the default when the text is not hex. */
    @JvmStatic
    fun parseColor(text: String, default: Int): Int =
        text.removePrefix("#").removePrefix("0x").toLongOrNull(16)?.toInt() ?: default
}
