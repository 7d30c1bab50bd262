/*
 * Runs the first-time location setup. start() begins geo detection when location services are on
 * and permission is granted, and it starts IP detection unless a last IP location is already
 * stored. The controller then moves through the permission, explanation and confirmation screens.
 * A successful geo fix is applied straight away. A geo failure or a denied permission falls back
 * to asking the user to confirm the IP location. detectionFinished keeps IP results from acting
 * while geo detection may still succeed. Every outcome ends in finishWithResult(), which
 * dispatches resultSignal, and stop() cancels both tasks and drops their listeners.
 */
package yo.activity.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.Fragment

import platform.android.app.BaseFragment
import rs.lib.AppLog
import app.device.DeviceUtils
import rs.lib.mp.ContextHolder
import rs.lib.mp.event.EventSignal

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.util.GeoUtils

import ui.core.fragment.FragmentHost

import yo.activity.MainActivity
import yo.app.PermissionCallback
import yo.host.Host
import yo.host.LocationPermissions
import yo.lib.mp.model.location.GeoLocationTask
import yo.lib.mp.model.location.IpLocationTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationInfoCache

class LocationOnboardingController(private val activity: FragmentHost<Fragment?>) {
    private var started = false
    private var finished = false
    private val context: Context = ContextHolder.getContext()
    private var geoTask: GeoLocationTask? = null
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var geoLocationInfo: LocationInfo? = null
    /**
     * True once geo detection has completed, failed, been denied, or is impossible because
     * location services are off; the IP result paths wait for it.
     */
    private var detectionFinished = false
    /**
     * Kept after the task finishes, so continueWithIpLocation() can tell a finished task from one
     * still running.
     */
    private var ipTask: Task? = null
    private var ipLocationInfo: LocationInfo? = null
    private val locationPrefs: LocationManager = Host.geti().getModel().getLocationManager()
    /**
     * Blocks a second permission request while one is pending; the permission callback clears it.
     */
    private var permissionRequested = false
    @JvmField
    val resultSignal = EventSignal<Boolean>()

    private fun showFragment(fragment: BaseFragment) {
        AppLog.logWithTag("LocationOnboardingController", "showOnboardingFragment: " + fragment.logTag)
        activity.showFragmentWithAnimation(fragment)
    }

    fun createOnboardingFragment(): Fragment {
        // With the permission granted (always below API 23), the permission screen is skipped.
        return if (hasLocationPermission()) ExplanationFragment() else PermissionFragment()
    }

    fun getIpLocation(): LocationInfo? {
        return ipLocationInfo
    }

    fun isFinished(): Boolean {
        return finished
    }

    val isStarted: Boolean
        get() = started

    /**
     * Returns false when onboarding is not running, so the default back handling applies.
     * Otherwise, back acts as the natural next step for the screen that is showing.
     */
    fun onBackPressed(): Boolean {
        if (!started || finished) {
            return false
        }
        val currentFragment = activity.fragment as BaseFragment
        AppLog.logWithTag("LocationOnboardingController", "onBackPressed: " + currentFragment.logTag)
        when (currentFragment) {
            is PermissionFragment -> {
                // Back on the permission screen does the same as Next and asks for the permission.
                onExplanationNext()
            }
            is LocationConfirmationFragment -> {
                onConfirmationNo()
            }
            is ExplanationFragment -> {
                if (ipLocationInfo != null) {
                    continueWithIpLocation()
                } else {
                    finishWithResult()
                }
            }
        }
        return true
    }

    fun onConfirmationNo() {
        AppLog.logWithTag("LocationOnboardingController", "onConfirmationNoK")
        finishWithResult()
    }

    fun onConfirmationOk() {
        AppLog.logWithTag("LocationOnboardingController", "onConfirmationOk")
        val ipLocationInfo = ipLocationInfo
        if (ipLocationInfo != null) {
            // When the IP location is confirmed, geo location is turned off, so the confirmed
            // location is applied in its place.
            locationPrefs.setGeoLocationEnabled(false)
            locationPrefs.applyLocation(ipLocationInfo)
            locationPrefs.commit()
        }
        finishWithResult()
    }

    fun onExplanationNext() {
        AppLog.logWithTag("LocationOnboardingController", "onExplanationNext")
        if (permissionRequested) return
        permissionRequested = true
        requestLocationPermission()
    }

    /**
     * started is set last, so an IP task that finishes during start() is handled by
     * IpLocationListener posting the result for later.
     */
    fun start() {
        AppLog.logWithTag("LocationOnboardingController", "start")
        check(!started) { "Already started" }

        GeoUtils.processMessages()

        if (DeviceUtils.isLocationEnabled(context)) {
            if (hasLocationPermission()) {
                locationPrefs.setGeoLocationEnabled(true)
                startGeoLocationDetection()
            }
        } else {
            // there is no need to wait because geo is not enabled
            detectionFinished = true
        }


        // A stored IP location avoids a network lookup; checkNotNull throws if that stored info
        // has no location id.
        val info = locationPrefs.getLastIpLocation()
        if (info == null) {
            startIpLocationDetection()
        } else {
            ipLocationInfo = LocationInfoCache.findById(checkNotNull(info.getLocationId()))
        }
        started = true
    }

    fun stop() {
        // Listeners are removed first, so no result reaches them after stop.
        resultSignal.removeAll()
        val ipTask = ipTask
        if (ipTask != null) {
            ipTask.cancel()
            ipTask.onFinishSignal.removeAll()
        }
        cancelGeoTask()
    }

    private fun onGeoPermissionDenied() {
        AppLog.logWithTag("LocationOnboardingController", "onGeoLocationPermissionDenied")
        detectionFinished = true
        continueWithIpLocation()
    }

    /**
     * Only a denied result leads to the IP fallback; any other result counts as granted and starts
     * geo detection behind the explanation screen.
     */
    fun onGeoPermissionResult(result: Int) {
        AppLog.logWithTag("LocationOnboardingController", "onGeoLocationPermissionResult: result=$result")
        if (result == PackageManager.PERMISSION_DENIED) {
            onGeoPermissionDenied()
            return
        }
        showExplanationFragment()
        locationPrefs.setGeoLocationEnabled(true)
        locationPrefs.commit()
        startGeoLocationDetection()
    }

    private fun requestLocationPermission() {
        // 22 is the request code of the location permission request
        (activity as MainActivity).getPermissionController().requestPermissions(
            22,
            LocationPermissions.get(),
            object : PermissionCallback {
                override fun onResult(grantResults: IntArray?) {
                    permissionRequested = false
                    // An empty result, as Android reports for an interrupted request, is ignored
                    // apart from clearing permissionRequested so the user can ask again.
                    if (grantResults == null || grantResults.isEmpty()) {
                        return
                    }
                    // Only the first permission's result decides the outcome.
                    onGeoPermissionResult(grantResults[0])
                }
            }
        )
    }

    private fun showExplanationFragment() {
        showFragment(ExplanationFragment())
    }

    /**
     * Called when IP detection fails. If geo is done and found nothing, onboarding ends. If geo is
     * still running, its own completion decides.
     */
    private fun finishIfNoGeo() {
        if (!detectionFinished) return
        if (geoLocationInfo == null) {
            finishWithResult()
        }
    }

    private fun onIpTaskFinished(task: IpLocationTask) {
        AppLog.logWithTag(
            "LocationOnboardingController",
            "onIpLocationTaskFinished: cancelled=" + task.isCancelled() + ", success=" + task.isSuccess()
        )
        if (task.isCancelled()) {
            return
        }
        // A failed task or one without a location counts as no IP result.
        if (!task.isSuccess() || task.getLocationInfo() == null) {
            finishIfNoGeo()
            return
        }
        val ipLocationInfo = task.getLocationInfo() ?: return
        this.ipLocationInfo = ipLocationInfo
        AppLog.logFormat(
            "LocationOnboardingController",
            "onIpLocationDetected: %s",
            ipLocationInfo.getId()
        )
        finishAfterIpDetection()
    }

    /**
     * An IP location is used only if geo detection has finished without a location. While geo is
     * still running, onGeoTaskFinished falls back to this IP location on failure and ignores it on
     * success.
     */
    private fun finishAfterIpDetection() {
        if (!detectionFinished) return
        if (geoLocationInfo == null) {
            continueWithIpLocation()
        }
    }

    private fun startIpLocationDetection() {
        AppLog.logWithTag("LocationOnboardingController", "startIpLocationDetection")
        val ipTask = locationPrefs.createIpLocationTask()
        ipTask.onFinishSignal.addListener(IpLocationListener(ipTask))
        this.ipTask = ipTask
        ipTask.start()
    }

    private fun startGeoLocationDetection() {
        AppLog.logWithTag("LocationOnboardingController", "startGeoLocationDetection")
        // Throws if a geo task is still held, because starting a second one would acquire the
        // monitor again.
        check(geoTask == null) { "GeoTask allready initialized" }
        val delta = locationPrefs.getGeoLocationMonitor()

        // This acquire is balanced by exactly one release: in the finish listener, or in
        // cancelGeoTask(), which removes that listener first.
        delta.acquire()
        var geoTask = GeoLocationTask(delta)
        geoTask.isInteractive = true
        // After 5000 ms the geo attempt times out, and the failure path falls back to the IP
        // location.
        geoTask.timeoutMs = 5000L
        geoTask.onFinishSignal.addListener(object : EventListener<Event?> {
            override fun onEvent(event: Event?) {
                onGeoTaskFinished(geoTask)
                delta.release()
            }
        })
        this.geoTask = geoTask
        // The task is started from a later main-looper message, not inside this call.
        handler.post(GeoTaskStarter(geoTask))
    }

    private fun onGeoTaskFinished(task: GeoLocationTask) {
        // Clearing the reference keeps cancelGeoTask() from cancelling it or releasing the monitor
        // a second time.
        geoTask = null // geo task is finished
        detectionFinished = true
        AppLog.logWithTag(
            "LocationOnboardingController",
            "onGeoLocationTaskFinished: cancelled=" + task.isCancelled() + ", success=" + task.isSuccess()
        )
        if (task.isCancelled()) {
            return
        }
        if (!task.isSuccess()) {
            continueWithIpLocation()
            return
        }
        // A successful task is expected to carry a location; a missing one throws.
        val r = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        geoLocationInfo = r
        AppLog.logWithTag(
            "LocationOnboardingController",
            "onGeoLocationTaskFinished: locationId=" + r.getId()
        )
        locationPrefs.applyLocation(r)
        locationPrefs.commit()
        finishWithResult()
    }

    /**
     * There are three outcomes. A known IP location goes to confirmation. An IP task that finished
     * without a location ends onboarding. An IP task still running shows the explanation screen,
     * and when it succeeds, finishAfterIpDetection() calls back into this method.
     */
    private fun continueWithIpLocation() {
        AppLog.logWithTag("LocationOnboardingController", "continueWithIpLocation")
        cancelGeoTask()
        if (ipLocationInfo != null) {
            showConfirmationFragment()
            return
        }
        val ipTask = ipTask
        if (ipTask != null) {
            if (ipTask.isFinished()) {
                finishWithResult()
            } else {
                showExplanationFragment()
            }
        }
    }

    private fun showConfirmationFragment() {
        showFragment(LocationConfirmationFragment())
    }

    private fun cancelGeoTask() {
        val geoTask = geoTask
        if (geoTask != null) {
            AppLog.logWithTag("LocationOnboardingController", "cancelGeoLocationTask")
            // Listeners are removed first, as cancelling a running task dispatches its finish at
            // once, so that cancelling does not trigger onGeoTaskFinished; the monitor is released
            // here instead, once, whether or not the task had started.
            geoTask.onFinishSignal.removeAll()
            geoTask.cancel()
            locationPrefs.getGeoLocationMonitor().release()
            this.geoTask = null
        }
    }

    /**
     * finished is set before dispatching, so listeners already see isFinished() return true.
     */
    private fun finishWithResult() {
        finished = true
        resultSignal.dispatch()
    }

    private fun hasLocationPermission(): Boolean {
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < 23) return true
        return DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    companion object {
    }

    private inner class IpLocationListener(val task: IpLocationTask) : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            if (!isStarted) {
                // start() has not completed yet, handle the result later
                handler.post { onIpTaskFinished(task) }
                return
            }
            onIpTaskFinished(task)
        }
    }

    /**
     * Wraps task.start() as a Runnable so that it can be posted to the main-thread handler.
     */
    private class GeoTaskStarter(val task: GeoLocationTask) : Runnable {
        override fun run() {
            task.start()
        }
    }
}
