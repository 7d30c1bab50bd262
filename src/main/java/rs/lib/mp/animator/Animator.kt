package rs.lib.mp.animator

/**
 * Base of the property animators: duration, interpolator, start and cancel, and the listeners
 * told of start, end, cancel and repeat.
 */
abstract class Animator {
    /**
     * Null until a list is assigned; readers must handle null.
     */
    var listeners: MutableList<AnimatorListener>? = null

    abstract val isRunning: Boolean

    /**
     * Start and cancel do nothing here; subclasses override them.
     */
    open fun start() {
    }

    open fun cancel() {
    }

    abstract fun getDuration(): Long

    abstract fun setDuration(duration: Long)

    abstract fun setInterpolator(value: Interpolator?)

    /**
     * Told of an animation's start, end, cancel and repeat.
     */
    interface AnimatorListener {
        fun onAnimationStart(animator: Animator)
        fun onAnimationEnd(animator: Animator)
        fun onAnimationCancel(animator: Animator)
        fun onAnimationRepeat(animator: Animator)
    }
}
