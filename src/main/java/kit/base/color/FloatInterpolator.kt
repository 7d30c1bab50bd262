package kit.base.color

/**
 * Value along x through points (xs[i], values[i]) ordered by x: linear between neighbours, held at the ends outside them.
 */
open class FloatInterpolator(private val xs: FloatArray, private val values: FloatArray) {
    /** The value at x, as a Float. */
    fun get(x: Float): Any {
        // xs and values must be the same length and hold at least one point.
        if (x <= xs[0]) return values[0]
        for (i in 1 until xs.size) {
            // E.g. xs 0,10 and values 2,4: x 5 gives 3.
            if (x <= xs[i]) return values[i - 1] + (values[i] - values[i - 1]) * (x - xs[i - 1]) / (xs[i] - xs[i - 1])
        }
        return values[values.size - 1]
    }
}
