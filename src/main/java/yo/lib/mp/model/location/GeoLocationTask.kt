package yo.lib.mp.model.location

import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.TimeZone
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.location.LocationMonitor
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Finds the device's location through a monitor that the caller holds acquired: the first fix
 * gives a location at its coordinates, named by them (there is no geocoding server here). A
 * monitor error, or no fix within timeoutMs (when above 0), fails the task; interactive asks for
 * high accuracy.
 */
class GeoLocationTask(private val monitor: LocationMonitor) : Task() {
    var isInteractive = false
    var timeoutMs = 0L
    var locationInfo: LocationInfo? = null
        private set
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted on the main looper; doFinish removes it, so it cannot fire after the task has ended.
     */
    private val timeout = Runnable { errorFinish(RsError("timeout", "Location not found in time")) }
    private val monitorListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            update()
        }
    }

    override fun doStart() {
        if (isInteractive) monitor.setHighAccuracy(true)
        monitor.onChangeSignal.addListener(monitorListener)
        if (timeoutMs > 0) handler.postDelayed(timeout, timeoutMs)
        update()
    }

    private fun update() {
        // Change events that arrive after the task has finished are ignored.
        if (isFinished) return
        val error = monitor.error
        if (error != null) {
            errorFinish(error)
            return
        }
        // No fix yet: wait for the next change event or the timeout.
        val location = monitor.currentLocation() ?: return
        // Four decimals with a dot whatever the device locale, e.g. 52.52 and 13.405 give
        // "52.5200,13.4050".
        val id = String.format(Locale.US, "%.4f,%.4f", location.latitude, location.longitude)
        // Its time zone is the device's; no country is known without a geocoding server.
        val timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f
        // The zone is in hours and includes the current daylight shift, e.g. an offset of
        // 19,800,000 ms gives 5.5.
        val info = LocationInfo(id, location.latitude, location.longitude, timeZone, null)
        LocationInfoCache.put(info)
        locationInfo = info
        done()
    }

    override fun doFinish(e: TaskEvent) {
        // Both removals are needed: the timeout must not fire again, and the monitor must stop
        // calling update().
        handler.removeCallbacks(timeout)
        monitor.onChangeSignal.removeListener(monitorListener)
    }
}
