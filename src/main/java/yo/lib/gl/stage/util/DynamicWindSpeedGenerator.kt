package yo.lib.gl.stage.util

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.time.Ticker
import kotlin.random.Random

/**
 * A wind speed wobbling around a base value: while it plays, at the set fps, the value moves toward
 * random targets within base ± radius, at a pace (m/s per second) between the functor's bounds,
 * and onChange tells each step. While it does not play, the value is the base.
 */
class DynamicWindSpeedGenerator {
    @JvmField val onChange = EventSignal<Event>()
    var value = 0f
        private set
    private var baseValue = 0f
    private var radius = 0f
    private var functor = SimpleInterpolationFunctor(0f, 1f)
    private var target = 0f
    private var pace = 0f
    private val ticker = Ticker(40)
    var isPlay = false
        set(value) {
            field = value
            ticker.isEnabled = value
        }

    init {
        ticker.onTick.add(EventListener<Event?> { step(ticker.delta / 1000f) })
    }

    fun setFps(fps: Int) {
        // fps 25 gives a 40 ms delay; fps 0 throws ArithmeticException.
        ticker.delay = 1000L / fps
    }

    fun setBaseValue(value: Float) {
        baseValue = value
        // While playing, the value moves on from where it is toward the new target.
        if (!isPlay) this.value = value
        // Each setting change picks a new target and pace at once.
        pickTarget()
    }

    fun setRadius(value: Float) {
        radius = value
        pickTarget()
    }

    fun setInterpolationFunctor(value: SimpleInterpolationFunctor) {
        functor = value
        pickTarget()
    }

    fun dispose() {
        ticker.dispose()
        onChange.clear()
    }

    private fun pickTarget() {
        // Target anywhere from base - radius to base + radius.
        target = baseValue + (Random.nextFloat() * 2 - 1) * radius
        pace = functor.min + Random.nextFloat() * (functor.max - functor.min)
    }

    private fun step(seconds: Float) {
        val d = target - value
        val move = pace * seconds
        // Within one step, it lands on the target and picks the next; pace 2 and a 40 ms tick move
        // 0.08 per step.
        if (Math.abs(d) <= move) {
            value = target
            pickTarget()
        } else {
            value += Math.signum(d) * move
        }
        // Dispatched on every tick.
        onChange.dispatch(null)
    }

    /** The bounds of the pace at which the value moves, m/s per second. */
    class SimpleInterpolationFunctor(@JvmField val min: Float, @JvmField val max: Float)
}
