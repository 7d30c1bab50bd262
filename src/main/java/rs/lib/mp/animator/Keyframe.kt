package rs.lib.mp.animator

/**
 * A value of an animated property at a fraction of the animation; a keyframe without a value
 * takes the target's current value.
 */
class Keyframe(val fraction: Float, private var value: Any?) {
    /**
     * A null value counts as unset, so null cannot be a keyframe value.
     */
    fun hasValue(): Boolean = value != null

    fun getValue(): Any? = value

    fun setValue(value: Any?) {
        this.value = value
    }
}
