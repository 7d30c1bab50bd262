package rs.lib.mp.location

import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * Watches the device location while acquired: the first acquire starts it, the last release
 * stops it. onChangeSignal tells of a better fix or of an error.
 */
abstract class LocationMonitor {
    @JvmField
    val onChangeSignal = EventSignal<Event>()
    var error: RsError? = null
        private set
    private var location: GeoLocation? = null
    private var highAccuracy = false
    private var acquireCount = 0

    fun currentLocation(): GeoLocation? = location

    fun isHighAccuracy(): Boolean = highAccuracy

    fun setHighAccuracy(value: Boolean) {
        // An unchanged value skips restarting location updates.
        if (highAccuracy == value) return
        highAccuracy = value
        doRestart()
    }

    fun acquire() {
        // Only the step from 0 to 1 starts updates; nested acquires just count.
        acquireCount++
        if (acquireCount == 1) doStart()
    }

    fun release() {
        // An unmatched release throws IllegalStateException instead of driving the count below
        // zero.
        check(acquireCount > 0) { "release() without acquire()" }
        acquireCount--
        if (acquireCount == 0) doStop()
    }

    fun dispose() = doDispose()

    protected fun updateLocation(value: GeoLocation) {
        location = value
        // A new fix clears any earlier error, so listeners read error to tell a fix from a
        // failure.
        error = null
        onChangeSignal.dispatch(Event(Event.CHANGE))
    }

    protected fun reportError(e: RsError) {
        Log2.warn("LocationMonitor error: $e")
        // The last fix is kept, so currentLocation() still answers after an error.
        error = e
        onChangeSignal.dispatch(Event(Event.CHANGE))
    }

    protected abstract fun doStart()
    protected abstract fun doStop()
    protected abstract fun doRestart()
    protected abstract fun doDispose()
    abstract fun createLastLocationTask(): LocationTask

    companion object {
        /** Every update is delivered, with no time or distance threshold. */
        @JvmStatic
        var isDebug = false
    }
}
