package rs.lib.mp.animator

import rs.lib.mp.Debug
import rs.lib.mp.Log2
import rs.lib.mp.Platform
import rs.lib.mp.thread.ThreadController

/**
This class provides a simple timing engine for running an animation
that calculate animated value and set them on target objects.

<p>By default, SingleValueAnimator uses {@link DefaultInterpolator}. This behavior can be changed by calling
{@link SingleValueAnimator#setInterpolator(Interpolator)}.</p>
 */
class SingleValueAnimator private constructor(target: Any?, private val property:
Property<*, *>) : Animator() {

	// The time interpolator used by the animation
	private var interpolator: Interpolator = DEFAULT_INTERPOLATOR
	/**
	 * Pushes the evaluator into an existing holder; it is also kept so a holder created later by
	 * setEndValue receives it.
	 */
	private fun setEvaluator(value: TypeEvaluator<Any?>?) {
		if (value != null && holder != null) {
			holder!!.setEvaluator(value)
		}
		evaluator = value
	}

	private var evaluator: TypeEvaluator<Any?>? = null
	private var holder: PropertyValuesHolder? = null

	/**
	 * wanted start time
	 */
	private var startTime: Long = 0
	// How long the animation should last in ms
	private var duration = 300L
	/**
	 * when false, start values are read from the target before seeking
	 */
	private var valuesInvalid = false
	/**
	 * set when the animation is started, cleared when it ends
	 */
	private var startRequested = false
	private var target: Any?
	/**
	 * 1 restarts each cycle, 2 reverses the direction on each repeat
	 */
	private val repeatMode = 1
	/**
	 * scale direction
	 */
	private var reversing = false
	/**
	 * how many cycles completed for local usage
	 */
	private var iteration: Int = 0
	private var fraction: Float = 0.toFloat()
	private var started = false
	/**
	 * 0 stopped, 1 running, 2 seeked
	 */
	private var playState = 0
	/**
	 * animator is animating
	 */
	private var running = false
	// The amount of time in ms to delay starting the animation after start() is called
	private var startDelay: Long = 0
	/**
	 * how many animation cycles to execute
	 */
	private var repeatCount = 0
	private var seekTime = -1L
	private val handler: ThreadController

	val playTime: Long
		get() = if (valuesInvalid && playState != 0) {
			Platform.getTimeMs() - startTime
		} else {
			0
		}

	init {
		handler = checkNotNull(Platform.getThreadController())
		this.target = target
		// Fails early on a thread whose controller has no tick signal, since start and end both
		// need it.
		if (handler.tickSignal == null) throw RuntimeException("Unexpected thread")
	}

	private fun endAnimation() {
		val event = checkNotNull(handler.tickSignal)
		event.removeFunction(::tick)

		playState = 0
		if (running && listeners != null) {
			// Copied so listeners may change the listener list from inside the callback.
			val list = listeners!!.toMutableList()
			for (i in list.indices) {
				list[i].onAnimationEnd(this)
			}

		}
		running = false
		startRequested = false
	}

	/**
	 * Starts the animation from the point seek was called.
	 */
	private fun startAnimation(reverse: Boolean) {
		if (isRunning) {
			Log2.i("start while running")
		}
		reversing = reverse
		iteration = 0
		playState = 0
		startRequested = true
		started = false
		if (startDelay == 0L) {
			// playTime is 0 unless values were set up and playing, so start normally seeks to the
			// beginning and applies the first value at once.
			seekTo(playTime)
			// seekTo() left the state at seeked
			playState = 0
			running = true
			if (listeners != null) {
				val list = listeners!!.toMutableList()
				for (i in list.indices) {
					list[i].onAnimationStart(this)
				}
			}
		}
		val event = checkNotNull(handler.tickSignal)
		event.addFunction(::tick)
		handler.requestTicks()
	}

	/**
	 * notifies listeners of the cancellation and ends the animation
	 */
	override fun cancel() {
		// Cancel is reported only for an animation whose start was reported; endAnimation then
		// also reports the end.
		if (running && listeners != null) {
			val list = listeners!!.toMutableList()
			for (i in list.indices) {
				list[i].onAnimationCancel(this)
			}
		}

		if (playState != 0 || running) {
			endAnimation()
		}

	}

	override fun start() {
		startAnimation(false)
	}

	fun applyFraction(fraction: Float) {
		val interpolated = interpolator.getInterpolation(fraction)
		this.fraction = interpolated

		val currentHolder = checkNotNull(holder)
		currentHolder.calculateValue(interpolated)
		currentHolder.setAnimatedValue(target)
	}


	/**
	 * internal to advance to latest fraction
	 * true if animation is complete
	 */
	fun advance(currentTime: Long): Boolean {
		if (playState == 0) {
			playState = 1
			if (seekTime < 0) {
				startTime = currentTime
			} else {
				startTime = currentTime - seekTime
				seekTime = -1L
			}
		}
		when (playState) {
			1, 2 -> {
				var fraction = if (getDuration() > 0) (currentTime - startTime).toFloat() / getDuration() else 1f
				if (fraction >= 1f) {
					// look for fraction > 1 if iteration < repeatCount
					if (iteration < repeatCount || repeatCount == -1) {
						// time to repeat
						listeners?.let {
							for (i in it.indices) {
								it[i].onAnimationRepeat(this)
							}
						}
						if (repeatMode == 2) {
							reversing = !reversing
						}
						// Counts every whole cycle passed; fraction 2.3 adds 2 iterations, and the start
						// moves on by as many durations.
						iteration += fraction.toInt() // cast floor
						startTime += getDuration() * fraction.toInt()
						// Keeps the overshoot, so a step from 0.9 to 1.1 continues at 0.1.
						fraction %= 1f // if step = 2 from 0.9 to 1.1 have real 0.1
					} else {
						// Clamped so the last frame applies exactly the end value.
						fraction = fraction.coerceAtMost(1f)
						applyFraction(if (reversing) 1f - fraction else fraction)
						return true // finish animation
					}
				}
				applyFraction(if (reversing) 1f - fraction else fraction)
			}
		}
		return false
	}

	private fun setupValues() {
		if (valuesInvalid) {

		} else {
			val currentHolder = checkNotNull(holder)
			// Keyframes without a value take the target's current property value, so only the end
			// value needs to be given.
			currentHolder.initFromTarget(checkNotNull(target))
			currentHolder.setupEvaluator()

		}
	}

	override val isRunning: Boolean
		get() = playState == 1 || running

	fun seekTo(seekTime: Long) {
		setupValues()
		val currentTime = Platform.getTimeMs()
		if (playState != 1) {
			this.seekTime = seekTime
			playState = 2
		}
		startTime = currentTime - seekTime
		advance(currentTime)
	}

	override fun getDuration(): Long {
		return duration
	}

	override fun setDuration(duration: Long) {
		if (duration < 0) {
			throw IllegalArgumentException("Animators cannot have negative duration: $duration")
		}
		this.duration = duration
	}

	fun setFloatValue(value: Float) {
		if (Debug.enabled) handler.checkThread()
		val currentHolder = holder
		if (currentHolder != null) {
			currentHolder.setFloatValues(value)
		} else {
			// The first float value creates a holder; later calls only replace its keyframes.
			setHolder(PropertyValuesHolder.ofFloat(property as Property<Any, Float>, value))
		}
		valuesInvalid = false
	}

	override fun setInterpolator(value: Interpolator?) {
		interpolator = value ?: LinearInterpolator()
	}

	/**
	 * Sets the end value of the animation. A null value is ignored.
	 */
	fun setEndValue(value: Any?) {
		// A null end value leaves the holder untouched.
		if (value == null) return
		val currentHolder = holder
		if (currentHolder != null) {
			currentHolder.setObjectValue(value)
		} else {
			setHolder(PropertyValuesHolder.ofObject(property as Property<Any, Any>, evaluator, value))
		}
		valuesInvalid = false
	}

	/**
	 * Replaces the target object, start values are read again unless the new target
	 * has the same class as the old one
	 */
	fun setTarget(value: Any?) {
		val oldTarget = target
		if (oldTarget !== value) {
			target = value
			// Same class keeps valuesInvalid as it is, so start values are not read again from the
			// new target.
			if (oldTarget != null && value != null && oldTarget::class == value::class) {
				return
			}
			// A target of another class, or null, forces start values to be read again before the
			// next seek.
			valuesInvalid = false
		}
	}

	fun setHolder(holder: PropertyValuesHolder?) {
		this.holder = holder
		valuesInvalid = false
	}

	/**
	 * advance animation to current time
	 */
	fun tick(event: Any?) {
		val done = advance(Platform.getTimeMs())
		if (done) endAnimation()
	}


	companion object {

		private val DEFAULT_INTERPOLATOR: Interpolator = DefaultInterpolator()

		fun of(target: Any, property: Property<*, *>): SingleValueAnimator {
			return SingleValueAnimator(target, property)
		}

		fun ofObject(target: Any, property: Property<*, *>,
						   evaluator: TypeEvaluator<*>?): SingleValueAnimator {
			val animator = SingleValueAnimator(target, property)
			animator.setEvaluator(evaluator as TypeEvaluator<Any?>?)
			return animator
		}
	}

}
