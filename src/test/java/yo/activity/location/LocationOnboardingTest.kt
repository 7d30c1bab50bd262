/*
 * Walks MainActivity's first-run location onboarding under Robolectric. A MockWebServer answers
 * the IP-location request with London, and the shadow LocationManager supplies a network fix. The
 * constructor turns the device location on, clears the package's requested permissions and points
 * YoServer at the server, all before any activity starts. Each test then starts the activity and
 * idles the paused main looper so posted fragment changes run. It then checks which onboarding
 * fragment is shown and which home location id the location manager holds. A denied permission
 * leads to confirming the IP location, while a granted one sets a device fix as home.
 */
package yo.activity.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.waitFor
import yo.activity.MainActivity
import yo.app.R
import yo.host.Host
import yo.host.LocationPermissions
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.server.YoServer

@RunWith(RobolectricTestRunner::class)
class LocationOnboardingTest {
    /**
     * Read once when the test instance is built; a test that calls Host.create must fetch the new
     * Host's manager rather than use this field.
     */
    private val locations = Host.geti().getModel().getLocationManager()
    /**
     * The shadow of this service both injects fixes and exposes the registered update listeners.
     */
    private val locationManager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val server = MockWebServer()

    init {
        // The device location is on, and the location permissions are not granted yet.
        val app = RuntimeEnvironment.getApplication()
        // High-accuracy mode makes the device location count as switched on.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        // An empty requested-permissions array means the package holds no location permission, so
        // the first start lands on the permission screen.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf()
        // The server places this machine in London.
        server.dispatcher = object : Dispatcher() {
            // Only paths containing request=ip_location get the London body; every other request
            // gets an empty JSON object.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path!!.contains("request=ip_location")) """{"location":{"id":"2643743","name":"London","latitude":51.5,"longitude":-0.13}}""" else "{}")
        }
        // YoServer.url is global state, so it is set before any activity can issue a request.
        YoServer.url = server.url("/").toString()
    }

    /**
     * JUnit makes a new instance, and so a new server, for every test, and each server is shut
     * down here.
     */
    @After
    fun tearDown() = server.shutdown()

    /**
     * The main looper is paused under Robolectric; without this, work posted by clicks and results
     * would not have run when the assertions read the fragment.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts MainActivity, which shows the permission screen (again after a rotation); Next asks for the permission. */
    private fun startAndAnswerPermission(result: Int, rotate: Boolean = false): MainActivity {
        // setup() takes the activity through create, start and resume, so the first fragment is
        // chosen here.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // recreate() stands for a rotation; the permission screen must come back after it, as
        // asserted next.
        if (rotate) controller.recreate().also { idle() }
        val activity = controller.get()
        assertTrue(activity.fragment is PermissionFragment)
        activity.fragment!!.requireView().findViewById<TextView>(R.id.next_button)!!.performClick()
        // Next must ask for ACCESS_FINE_LOCATION as the first requested permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Only a grant changes the shadow application's permission state; a denial leaves it as
        // the constructor set it.
        if (result == PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric shows no system dialog, so the answer is delivered directly, with the same
        // result in both entries of the results array.
        activity.onRequestPermissionsResult(22, LocationPermissions.get(), intArrayOf(result, result))
        idle()
        return activity
    }

    /**
     * Clicks a view of whatever fragment is current, then idles so the fragment change the click
     * causes is applied.
     */
    private fun click(activity: MainActivity, id: Int) {
        activity.fragment!!.requireView().findViewById<TextView>(id)!!.performClick()
        idle()
    }

    @Test
    fun ipLocationIsConfirmedWhenPermissionIsDenied() {
        var activity = startAndAnswerPermission(PERMISSION_DENIED)
        // The confirmation appears only after the IP lookup has come back from the server, hence
        // the wait.
        waitFor { activity.fragment is LocationConfirmationFragment }
        assertEquals("London", activity.fragment!!.requireView().findViewById<TextView>(R.id.top_text)!!.text)
        // The left button declines: the onboarding closes and no location id is stored.
        click(activity, R.id.left_button)
        assertNull(activity.fragment)
        assertNull(locations.locationId)

        // No location was set, so the next start asks again; Yes sets the IP location.
        activity = startAndAnswerPermission(PERMISSION_DENIED)
        assertTrue(activity.fragment is LocationConfirmationFragment)
        // The right button accepts, and the server's location id becomes the stored home.
        click(activity, R.id.right_button)
        assertNull(activity.fragment)
        assertEquals("2643743", locations.locationId)
    }

    /**
     * One network-provider fix near the IP location, stamped with the current time and 100 m
     * accuracy; idling delivers it to the listeners.
     */
    private fun simulateFix() {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 51.5
            longitude = -0.12
            accuracy = 100f
            time = System.currentTimeMillis()
        })
        idle()
    }

    @Test
    fun deviceLocationIsSetWhenPermissionIsGrantedAndLastsAfterARestart() {
        // rotate = true checks that the permission screen survives recreation before Next is
        // clicked.
        val activity = startAndAnswerPermission(PERMISSION_GRANTED, rotate = true)
        // With the permission granted, the explanation screen waits for a fix, and the fix then
        // closes it.
        assertTrue(activity.fragment is ExplanationFragment)
        simulateFix()
        assertNull(activity.fragment)

        // A restart reads the home location back, with its place; no onboarding is shown.
        Host.create(RuntimeEnvironment.getApplication())
        val locations = Host.geti().getModel().getLocationManager()
        // The id is the fix's coordinates to four decimals joined by a comma: 51.5 becomes
        // "51.5000" and -0.12 becomes "-0.1200".
        assertEquals("51.5000,-0.1200", locations.locationId)
        assertTrue(locations.isGeoLocationEnabled)
        assertEquals(-0.12, LocationInfoCache.findById("51.5000,-0.1200").getLongitude(), 1e-9)
        // A further start shows no onboarding fragment.
        assertNull(Robolectric.buildActivity(MainActivity::class.java).setup().get().fragment)
    }

    /**
     * Grants the permission through both the shadow application and the package info's requested
     * permission with its GRANTED flag, so a check by either route finds it granted.
     */
    private fun grantPermission() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
    }

    @Test
    fun grantedPermissionSkipsThePermissionScreen() {
        grantPermission()
        // The permission screen is skipped and the explanation screen comes first.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertTrue(activity.fragment is ExplanationFragment)
        simulateFix()
        assertNull(activity.fragment)
        // The class field is still valid here, because this test does not recreate Host.
        assertEquals("51.5000,-0.1200", locations.locationId)
    }

    @Test
    fun leavingWhileTheDeviceLocationIsSoughtStopsItsUpdates() {
        grantPermission()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue(controller.get().fragment is ExplanationFragment)
        // While waiting for a fix, the explanation screen keeps at least one location update
        // listener registered.
        assertTrue(shadowOf(locationManager).locationUpdateListeners.isNotEmpty())
        // Taking the activity through pause, stop and destroy must unregister every listener.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(locationManager).locationUpdateListeners.isEmpty())
    }
}
