package rs.lib.mp.animator

/**
 * Even timing: the value changes at a constant rate.
 */
class LinearInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float = input
}
