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
            val multiplier = a[i] * b[i]
            // a's offset goes through b's multiplier before b's offset is added: (c * ma + oa) *
            // mb + ob.
            out[i + 4] = a[i + 4] * b[i] + b[i + 4]
            // The multiplier is written last, so the offset line above still reads a[i] and b[i]
            // when out is one of them.
            out[i] = multiplier
        }
    }

    /** Moves colours toward the 0xRRGGBB color by amount (0 keeps them, 1 replaces them). */
    @JvmStatic
    fun tint(transform: FloatArray, color: Int, amount: Float) {
        val kept = 1 - amount
        transform[0] = kept
        transform[1] = kept
        transform[2] = kept
        // Alpha is left alone: multiplier 1, offset 0.
        transform[3] = 1f
        // Example: 0xFF8000 at amount 0.5 gives multipliers of 0.5 and offsets of 0.5 red, about
        // 0.25 green and 0 blue.
        transform[4] = (color shr 16 and 0xff) / 255f * amount
        transform[5] = (color shr 8 and 0xff) / 255f * amount
        transform[6] = (color and 0xff) / 255f * amount
        transform[7] = 0f
    }
}
