package rs.lib.mp.animator

import rs.lib.mp.Debug
import rs.lib.mp.Log2
import rs.lib.mp.Platform
import rs.lib.mp.thread.ThreadController

/**
This class provides a simple timing engine for running animations
that calculate animated values and set them on target objects.

<p>By default, ValuesAnimator uses {@link DefaultInterpolator}. This behavior can be changed by calling
{@link ValuesAnimator#setInterpolator(Interpolator)}.</p>
 */
class ValuesAnimator private constructor(target: Any, private val property: Property<*, *>) : Animator() {

	// The time interpolator used by the animation
	private var interpolator: Interpolator = DEFAULT_INTERPOLATOR

	// Holds a list of targets and their respective properties to be animated for this animator
	private var myHolders: Array<PropertyValuesHolder>? = null

	// How long the animation should last in ms
	private var duration = 300L
	override fun getDuration(): Long = duration
	/**
	 * set when the animation is started, cleared when it ends
	 */
	private var startRequested = false
	private var target: Any? = target
	/**
	 * 1 restarts each cycle, 2 reverses the direction on each repeat
	 */
	private val repeatMode = 1
	// PropertyValuesHolder objects associated with this animator, hashed by property name
	// for quick access.
	private var holdersByName: HashMap<String, PropertyValuesHolder>? = null
	/**
	 * wanted start time
	 */
	private var startTime: Long = 0
	/**
	 * seek position in ms applied on the next advance, or -1
	 */
	private var seekTime = -1L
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
	/**
	 * when false, start values are read from the target before seeking
	 */
	private var valuesInvalid = false
	// The amount of time in ms to delay starting the animation after start() is called
	private var startDelay: Long = 0
	/**
	 * how many animation cycles to execute
	 */
	private var repeatCount = 0

	private val handler: ThreadController

	val playTime: Long
		get() = if (valuesInvalid && playState != 0) {
			Platform.getTimeMs() - startTime
		} else {
			0
		}

	override val isRunning: Boolean
		get() = playState == 1 || running

	init {
		// The animator is bound to the calling thread's controller and ticks on its tickSignal;
		// construction fails on a thread without one.
		handler = checkNotNull(Platform.getThreadController())
		handler.checkThread()

	}

	private fun endAnimation() {
		// Removes the same tick reference added in startAnimation, so no further frames reach this
		// animator.
		val event = checkNotNull(handler.tickSignal)
		event.removeFunction(::tick)

		playState = 0
		if (running && listeners != null) {
			// Listeners are copied first so a listener that adds or removes listeners during the
			// callback does not disturb the loop.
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
		super.start()
		if (isRunning) Log2.i("start while running")
		reversing = reverse
		iteration = 0
		playState = 0
		startRequested = true
		started = false
		if (startDelay == 0L) {
			// playTime is 0 unless values were already set up and the animation is playing, so a
			// fresh start seeks to the beginning and applies the first value at once.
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
	 * advance animation to current time
	 */
	private fun tick(event: Any?) {
		val done = advance(Platform.getTimeMs())
		if (done) endAnimation()
	}

	/**
	 * notifies listeners of the cancellation and ends the animation
	 */
	override fun cancel() {
		super.cancel()
		// Cancel is only reported to listeners of an animation whose start was reported; end is
		// then reported as well by endAnimation.
		if (running && listeners != null) {
			val list = listeners!!.toMutableList()
			for (i in list.indices) {
				list[i].onAnimationCancel(this)
			}
		}

		// Calling cancel on a stopped animator does nothing.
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
		for (holder in checkNotNull(myHolders)) {
			holder.calculateValue(interpolated)
			holder.setAnimatedValue(target)
		}
	}


	/**
	 * internal to advance to latest fraction
	 * true if animation is complete
	 */
	fun advance(currentTime: Long): Boolean {
		// State 0 means the first advance since start; it fixes startTime here so the tick after
		// start measures from that moment.
		if (playState == 0) {
			playState = 1
			if (seekTime < 0) {
				startTime = currentTime
			} else {
				// A pending seek shifts the start back so the elapsed time equals the seek
				// position; seeking 100 ms at time 5000 gives startTime 4900.
				startTime = currentTime - seekTime
				seekTime = -1L
			}
		}
		when (playState) {
			1, 2 -> {
				// With a zero duration the fraction is 1 at once, so the first advance applies the
				// end value and finishes.
				var fraction = if (duration > 0) (currentTime - startTime).toFloat() / duration else 1f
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
						// Adds whole cycles passed, so a long frame gap can skip several
						// iterations; with repeatCount 1 and fraction 2.3 the iteration becomes 2.
						iteration += fraction.toInt() // cast floor
						// Moves the start forward by every cycle passed, so the next tick measures
						// within the current cycle.
						startTime += duration * fraction.toInt()
						// Keeps only the part past the cycle boundary: a step from 0.9 to 1.1
						// continues at 0.1 instead of restarting at 0.
						fraction %= 1f // if step = 2 from 0.9 to 1.1 have real 0.1
					} else {
						// Clamped so an overshooting frame applies exactly the end value before
						// finishing.
						fraction = fraction.coerceAtMost(1f)
						// Reversing plays the fraction backwards, so the final value then is the
						// first keyframe.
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
		// Start values are read from the target only while valuesInvalid is false; every value
		// setter resets it to false.
		if (valuesInvalid) {

		} else {
			val holders = checkNotNull(myHolders)
			val numValues = holders.size
			for (i in 0 until numValues) {
				val pvh = holders[i]
				// Fills keyframes without a value from the current target, so a single value
				// animates from whatever the property holds now.
				pvh.initFromTarget(checkNotNull(target))
				pvh.setupEvaluator()
			}
		}
	}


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

	override fun setDuration(duration: Long) {
		if (duration < 0) {
			throw IllegalArgumentException("Animators cannot have negative duration: $duration")
		}
		this.duration = duration
	}

	/**
	 * Sets float values that will be animated between. A single
	 * value implies that that value is the one being animated to.
	 */
	fun setFloatValues(vararg values: Float) {
		if (Debug.enabled) handler.checkThread()
		// With debugging on, only one value (the end value) is accepted; more are rejected.
		if (Debug.enabled && values.size > 1) throw RuntimeException("values > 1, values[0]=${values[0]}, object=$target")
		if (values.isEmpty()) return

		// Reuses the first holder so repeated calls change keyframes without rebuilding the name
		// map.
		if (myHolders != null && myHolders!!.isNotEmpty()) {

			myHolders!![0].setFloatValues(*values)
		} else {
			val valuesHolder = arrayOf(PropertyValuesHolder.of(property as Property<Any, Float>, *values))
			setValues(*valuesHolder)
		}
		valuesInvalid = false
	}

	/**
	 * Sets the interpolator for this ValuesAnimator. A null interpolator is
	 * allowed, but will result in a default of a [LinearInterpolator].
	 */
	override fun setInterpolator(value: Interpolator?) {
		// Null falls back to a linear interpolator, not the default one.
		interpolator = value ?: LinearInterpolator()
	}

	/**
	 * Sets long values that will be animated between.
	 */
	fun setLongValues(vararg values: Long) {
		if (values.isEmpty()) return
		if (myHolders != null && myHolders!!.isNotEmpty()) {
			myHolders!![0].setLongValues(*values)
		} else {
			setValues(PropertyValuesHolder.of(property, *values))
		}
		valuesInvalid = false
	}

	/**
	 * Sets the values to animate between for this animation. This replaces
	 * any existing values.
	 */
	fun setValues(vararg values: PropertyValuesHolder) {
		val numValues = values.size
		myHolders = arrayOf(*values)
		val map = HashMap<String, PropertyValuesHolder>(numValues)
		for (i in 0 until numValues) {
			val valuesHolder = values[i]
			// Every holder needs a property name; a duplicate name replaces the earlier map entry
			// while both stay in myHolders.
			map.put(checkNotNull(valuesHolder.propertyName), valuesHolder)
		}
		holdersByName = map
		valuesInvalid = false

	}

	companion object {
		private val DEFAULT_INTERPOLATOR: Interpolator = DefaultInterpolator()


		fun of(target: Any, property: Property<*, *>, vararg values: Float): ValuesAnimator {
			val result = ValuesAnimator(target, property)
			result.setFloatValues(*values)
			return result
		}

		fun ofLong(target: Any, property: Property<*, *>, vararg values: Long): ValuesAnimator {
			val result = ValuesAnimator(target, property)
			result.setLongValues(*values)
			return result
		}
	}
}
