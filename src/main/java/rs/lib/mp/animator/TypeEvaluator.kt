package rs.lib.mp.animator

/**
 * Works out the value at a fraction of the way from a start value to an end value.
 */
fun interface TypeEvaluator<T> {
    fun evaluate(fraction: Float, startValue: T, endValue: T): T
}
