/*
 * Linear blend of two ints, truncated toward zero: evaluate(0.5f, 0, 3) gives 1, and
 * evaluate(0.5f, 0, -3) gives -1.
 */
package rs.lib.mp.animator

/**
 * Evaluator of Int values.
 */
class IntEvaluator : TypeEvaluator<Int> {
    override fun evaluate(fraction: Float, startValue: Int, endValue: Int): Int =
        (startValue + fraction * (endValue - startValue)).toInt()
}
