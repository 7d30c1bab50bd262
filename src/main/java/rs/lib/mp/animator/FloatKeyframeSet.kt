package rs.lib.mp.animator

/**
 * Keyframes of a Float value.
 */
class FloatKeyframeSet(keyframes: List<Keyframe>) : KeyframeSet(keyframes) {
    /**
     * The cast fails unless the evaluator returns a Float.
     */
    fun getFloatValue(fraction: Float): Float = getValue(fraction) as Float
}
