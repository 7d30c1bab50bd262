package rs.lib.mp.animator

/**
 * The keyframes of an animated value, spread evenly over the animation, and the value between
 * them at a fraction. A single value is the end value: the start keyframe is left without one.
 */
open class KeyframeSet(val keyframes: List<Keyframe>) {
    var evaluator: TypeEvaluator<Any?>? = null

    /**
     * Fractions outside 0..1 carry on along the first or last interval.
     */
    fun getValue(fraction: Float): Any? {
        // Stops at the first interval whose end is not passed; the last interval takes everything
        // beyond.
        var i = 1
        while (i < keyframes.size - 1 && fraction > keyframes[i].fraction) i++
        val start = keyframes[i - 1]
        val end = keyframes[i]
        // Example: keyframes at 0 and 0.5 with fraction 0.25 give f = 0.5.
        val f = (fraction - start.fraction) / (end.fraction - start.fraction)
        // Throws when no evaluator is set or fewer than two keyframes exist.
        return checkNotNull(evaluator).evaluate(f, start.getValue(), end.getValue())
    }

    override fun toString(): String = keyframes.joinToString(" ") { "${it.fraction}=${it.getValue()}" }

    companion object {
        fun ofFloat(vararg values: Float): KeyframeSet = FloatKeyframeSet(keyframes(values.toList()))

        fun ofObject(vararg values: Any): KeyframeSet = KeyframeSet(keyframes(values.toList()))

        private fun keyframes(values: List<Any>): List<Keyframe> {
            // One value gets an unset start keyframe before it; no values give an empty list.
            val all = if (values.size == 1) listOf(null) + values else values
            // Spread evenly: three values sit at fractions 0, 0.5 and 1.
            return all.mapIndexed { i, value -> Keyframe(i.toFloat() / (all.size - 1), value) }
        }
    }
}
