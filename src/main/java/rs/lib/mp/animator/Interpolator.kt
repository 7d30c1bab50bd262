package rs.lib.mp.animator

/**
 * Maps the elapsed fraction of an animation to the fraction of its value change.
 */
fun interface Interpolator {
    /**
     * Input is the elapsed fraction, 0 at the start and 1 at the end.
     */
    fun getInterpolation(input: Float): Float
}
