package rs.lib.mp.animator

/**
 * Evaluator of Long values, in double precision so that large values such as times stay exact.
 */
class LongEvaluator : TypeEvaluator<Long> {
    override fun evaluate(fraction: Float, startValue: Long, endValue: Long): Long =
        startValue + (fraction.toDouble() * (endValue - startValue)).toLong()
}
