/*
 * Linear blend of two floats for keyframe animation; evaluate(0.25f, 10f, 20f) gives 12.5f.
 */
package rs.lib.mp.animator

/**
 * Evaluator of Float values.
 */
class FloatEvaluator : TypeEvaluator<Float> {
    override fun evaluate(fraction: Float, startValue: Float, endValue: Float): Float =
        startValue + fraction * (endValue - startValue)
}
