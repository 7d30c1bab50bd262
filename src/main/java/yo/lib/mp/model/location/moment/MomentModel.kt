/*
 * Keeps one location's moment, weather, astro and day sub-models in step and batches their changes
 * into one event. Location change events and callers of obtainDelta() set flags on a pending
 * MomentModelDelta and invalidate a thread job. When the job runs, it validates the weather
 * controller, astro and day, then dispatches the delta through dispatcher and starts a new one.
 * Construction enables the model, which builds the sub-models and subscribes to the location.
 * start() starts the job, and dispose() stops dispatching and releases everything.
 */
package yo.lib.mp.model.location.moment

import rs.lib.mp.Log2
import rs.lib.mp.Platform
import rs.lib.mp.Task
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadJob
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import weather.moment.MomentWeather

class MomentModel(@JvmField var location: Location, val name: String) {
    lateinit var moment: Moment
    lateinit var momentController: MomentController
    lateinit var weather: MomentWeather
    lateinit var weatherController: MomentWeatherController
    @JvmField
    var dispatcher = EventSignal<Event>()
    lateinit var astro: MomentAstro
    lateinit var day: MomentDay
    private var enabled = false
    private var delta: MomentModelDelta? = null
    private var deltaEvent: DeltaEvent? = null
    /**
     * Captured on the constructing thread; the validate task compares against it but only logs a
     * mismatch and carries on either way.
     */
    private val thread = Platform.getThreadController()

    private val validateTask = object : Task {
        override fun run() {
            if (thread != Platform.getThreadController()) {
                Log2.i("Thread mismatch")
            }
            weatherController.validate()
            astro.validate()
            day.validate()
            // Sub-models validate first so listeners read their updated state. The pending delta
            // is cleared before dispatch, so a listener that calls obtainDelta() gets a new delta
            // and schedules another run instead of altering the one being sent.
            val delta = delta
            if (delta == null) {
                Log2.i("MomentModel.validate(), delta is null, uin=${uin}")
                return
            }
            deltaEvent = DeltaEvent(Event.getChangeType(), delta)
            this@MomentModel.delta = null
            dispatcher.dispatch(deltaEvent)
        }
    }

    private val deltaListener = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as LocationDelta
        if (delta.all || delta.info) {
            val info = location.getInfo()
            // Returning here also skips the weather check below, so this event sets no flag while
            // the location has no info.
            if (info == null) return@EventListener
            moment.setTimeZone(info.getTimeZone())
            moment.notifyChange()
            obtainDelta().locationDelta = delta
        }
        if (delta.weather!=null) {
            obtainDelta().all = true
        }
    }

    /**
     * Taken from a counter shared by all instances; it only labels the job name and log lines.
     */
    private val uin = ++uinCounter
    private val validateJob = ThreadJob(this.validateTask, "MomentModel.validate(), name=$name, uin=$uin")

    /**
     * Must stay after validateJob: setEnabled(true) calls obtainDelta(), which invalidates the
     * job, so the job has to exist first.
     */
    init {
        setEnabled(true)
    }

    fun start() {
        validateJob.start()
    }

    fun dispose() {
        dispatcher.clear()
        setEnabled(false)
        validateJob.cancel()
        validateJob.dispose()
        if (!this::moment.isInitialized) return
        momentController.dispose()
        weatherController.dispose()
        weather.dispose()
        astro.dispose()
        day.dispose()
    }

    fun isAstroReady(): Boolean {
        return astro.isReady()
    }

    /**
     * Must run on the location's thread. Repeated calls return the same pending delta until the
     * job dispatches it, and each call invalidates the job again.
     */
    fun obtainDelta(): MomentModelDelta {
        location.getThreadController().checkThread()
        var delta = delta
        if (delta == null) {
            delta = MomentModelDelta()
            this.delta = delta
        }
        validateJob.invalidate()
        return delta
    }

    fun invalidate() {
        obtainDelta().all = true
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        // Sub-models are created once, on the first call, which the constructor makes; later
        // toggles reuse them.
        if (!this::moment.isInitialized) {
            moment = Moment()
            momentController = MomentController(moment)
            weather = MomentWeather()
            weatherController = MomentWeatherController(this, weather)
            astro = MomentAstro(this)
            day = MomentDay(this)
        }
        if (enabled) {
            val info = location.getInfo()
            if (info != null) {
                moment.setTimeZone(info.getTimeZone())
                moment.notifyChange()
            }
        }
        weatherController.setEnabled(value)
        astro.setEnabled(value)
        day.setEnabled(value)
        if (!enabled) {
            location.onChange.remove(deltaListener)
        } else {
            location.onChange.add(deltaListener)
            obtainDelta().all = true
        }
    }

    override fun toString(): String {
        var s = "Moment...\n"
        s += moment.toString()
        s += "\n"
        s += "MomentWeather...\n"
        s += weather.toString()
        s += "\n"
        return s
    }

    companion object {
        private var uinCounter = 0L
    }
}
