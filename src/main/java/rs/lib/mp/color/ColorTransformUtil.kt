package rs.lib.mp.color

/**
 * Colour transforms as float[8]: channel multipliers r, g, b, a, then channel offsets r, g, b, a
 * (0 to 1); a colour c becomes c * multiplier + offset.
 */
object ColorTransformUtil {
    @JvmStatic fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
    @JvmStatic fun createIdentity(): FloatArray = create()
    @JvmStatic fun identity(): FloatArray = create()

    /** out = a applied first, then b; out may be a or b. */
    @JvmStatic
    fun multiply(a: FloatArray, b: FloatArray, out: FloatArray) {
        for (i in 0..3) {
            val m = a[i] * b[i]
            out[i + 4] = a[i + 4] * b[i] + b[i + 4]
            out[i] = m
        }
    }

    /** Moves colours toward the 0xRRGGBB color by amount (0 keeps them, 1 replaces them). */
    @JvmStatic
    fun tint(ct: FloatArray, color: Int, amount: Float) {
        val k = 1 - amount
        ct[0] = k
        ct[1] = k
        ct[2] = k
        ct[3] = 1f
        ct[4] = (color shr 16 and 0xff) / 255f * amount
        ct[5] = (color shr 8 and 0xff) / 255f * amount
        ct[6] = (color and 0xff) / 255f * amount
        ct[7] = 0f
    }
}
