/*
 * Drives AndroidLocationMonitor through Robolectric's location manager shadow. Fixes are injected
 * with simulate, which also runs the main looper so listeners see them at once. The test checks
 * which fix the monitor keeps when an older, worse or much newer one arrives, that release drops
 * its location requests, and what the last-known-location task reports.
 */
package app.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.location.LocationMonitor

@RunWith(RobolectricTestRunner::class)
class AndroidLocationMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Builds a fix that is ageMin minutes old; a negative age puts its time in the future.
     * Longitude follows accuracy, so test fixes of different accuracy lie at different places.
     */
    private fun fix(provider: String, accuracy: Float, ageMin: Int) = Location(provider).apply {
        latitude = 10.0
        longitude = accuracy / 100.0
        this.accuracy = accuracy
        time = System.currentTimeMillis() - ageMin * 60_000L
    }

    private fun simulate(location: Location) {
        shadowOf(manager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun keepsTheBetterFix() {
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Debug mode: every update is delivered, with no time or distance threshold.
        LocationMonitor.isDebug = true
        val monitor = AndroidLocationMonitor(app)
        monitor.acquire()
        val first = fix(LocationManager.NETWORK_PROVIDER, 600f, 5)
        simulate(first)
        // An older, less accurate fix is dropped; a much newer one wins whatever its accuracy.
        simulate(fix(LocationManager.NETWORK_PROVIDER, 900f, 8))
        assertEquals(first.accuracy, monitor.currentLocation()!!.accuracy(), 0f)
        // An age of -10 makes this fix 15 minutes newer than first, which outweighs its 2000 m
        // accuracy.
        val newer = fix(LocationManager.NETWORK_PROVIDER, 2000f, -10)
        simulate(newer)
        assertEquals(newer.accuracy, monitor.currentLocation()!!.accuracy(), 0f)
        monitor.release()
        LocationMonitor.isDebug = false
        assertEquals(0, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size)

        // The last known locations: the best provider's is kept, not the last visited one's.
        monitor.setHighAccuracy(true)
        // This GPS fix is 30 m against 2000 m, but it is 70 minutes older than newer, so newer is
        // still reported.
        simulate(fix(LocationManager.GPS_PROVIDER, 30f, 60))
        val task = monitor.createLastLocationTask()
        task.start()
        assertEquals(newer.accuracy, task.getLocation()!!.accuracy(), 0f)
    }
}
