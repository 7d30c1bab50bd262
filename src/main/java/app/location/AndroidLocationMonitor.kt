/*
 * Tracks the device position by registering one listener with the passive and network providers,
 * and with GPS as well in high-accuracy mode. Each reading passes through isBetterLocation against
 * the current location, and only readings that win reach updateLocation. The updatesRunning flag
 * pairs start and stop: starting twice or stopping while idle throws, so doStop checks it and a
 * restart does nothing unless updates are running. createLastLocationTask answers once from the
 * providers' cached last-known locations using the same comparison.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import java.util.ArrayList
import rs.lib.mp.Log
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.locale.Translator
import rs.lib.mp.location.GeoLocation
import rs.lib.mp.location.LocationMonitor
import rs.lib.mp.location.LocationTask
import rs.lib.mp.time.TimeUtil

class AndroidLocationMonitor(myContext: Context) : LocationMonitor() {
    val context: Context = myContext
    private val locationManager: LocationManager = myContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationListener: LocationListener = object : LocationListener {
        // Called when a provider reports a new location.
        override fun onLocationChanged(location: Location) {
            Log2.log("onLocationChanged() (${location.latitude}, ${location.longitude}, acc=${location.accuracy}" +
                    ", provider=${location.provider}" +
                    ", time=${TimeUtil.formatTime(location.time)}" +
                    ")")

            val newLocation = GeoLocation(location)
            // Readings that lose to the location already held are dropped, so a stale or coarse
            // fix from one provider cannot replace a better one from another.
            if (!isBetterLocation(newLocation, currentLocation())) {
                Log2.log("NOT better location")
                return
            }

            updateLocation(newLocation)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            Log2.log("PureAndroidLocationMonitor.onStatusChanged(), provider=$provider, status=$status")
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * True between a successful start and the matching stop; it guards against double registration
     * and against removing a listener that was never added.
     */
    private var updatesRunning: Boolean = false

    private fun restartLocationUpdates() {
        // A restart while idle is ignored, so it never starts updates on its own.
        if (!updatesRunning) return
        stopLocationUpdates()
        startLocationUpdates()
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if ((Build.VERSION.SDK_INT >= 23)) {
            // The permission check runs before the flag is touched, so a missing permission
            // reports an error and leaves updates marked as not running.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                val e = RsError("error", Translator.translate("Permission required"))
                Log2.log("startLocationUpdates(), error=$e")
                reportError(e)
                return
            }
        }
        if (updatesRunning) throw IllegalStateException("location updates already running")
        // The flag is set before any request, so even if a request below throws, a later stop
        // still calls removeUpdates.
        updatesRunning = true

        // Values are in milliseconds: 5000 is 5 s with high accuracy, 300000 is 5 min otherwise.
        var minTimeMs = (if (isHighAccuracy()) 5000 else 300000).toLong()
        var minDistanceMeters = 500f

        val criteria = Criteria()
        if (isHighAccuracy()) {
            criteria.accuracy = Criteria.ACCURACY_FINE
        } else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
        }

        // In debug mode both limits drop to zero, so every reading a provider produces is
        // delivered.
        if (LocationMonitor.isDebug) {
            minDistanceMeters = 0f
            minTimeMs = 0
        }

        Log2.log("startLocationUpdates(), minTimeSec=${minTimeMs / 1000}" +
                ", minDistanceMeters=$minDistanceMeters" +
                ", criteria.accuracy=${criteria.accuracy}")
        try {
            // Each provider is registered only if enabled; with none enabled, updates count as
            // running but no readings arrive.
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER,
                        minTimeMs,
                        minDistanceMeters,
                        locationListener)
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minTimeMs,
                        minDistanceMeters,
                        locationListener)
            }

            // GPS is requested only in high-accuracy mode; the passive and network providers are
            // used in both modes.
            if (isHighAccuracy() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minTimeMs,
                        minDistanceMeters,
                        locationListener)
            }
        } catch (e: IllegalStateException) {
            // The exception is logged with the chosen accuracy, and providers already registered
            // stay registered.
            Log.setInt("criteria.accuracy", criteria.accuracy)
            Log.logException(e)
        }

    }

    @SuppressLint("MissingPermission")
    private fun stopLocationUpdates() {
        Log2.log("stopLocationUpdates()")

        if (!updatesRunning) throw IllegalStateException("location updates are not running")
        updatesRunning = false

        // The same listener instance is used for every provider, so this one call unregisters all
        // of them.
        locationManager.removeUpdates(locationListener)
    }

    override fun doRestart() {
        restartLocationUpdates()
    }

    override fun doStart() {
        startLocationUpdates()
    }

    override fun doStop() {
        // Stop is tolerant of not running, unlike stopLocationUpdates which throws.
        if (updatesRunning) stopLocationUpdates()
    }

    override fun createLastLocationTask(): LocationTask {
        return object : LocationTask() {
            @SuppressLint("MissingPermission")
            override fun doStart() {
                if ((Build.VERSION.SDK_INT >= 23)) {
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        errorFinish(RsError("error", Translator.translate("Permission required")))
                        return
                    }
                }
                // Query the last known location of every provider
                val prividers = ArrayList<String>()
                prividers.clear()
                prividers.add(LocationManager.PASSIVE_PROVIDER)
                prividers.add(LocationManager.NETWORK_PROVIDER)
                // In high-accuracy mode the list has 3 providers, otherwise 2.
                if (isHighAccuracy()) prividers.add(LocationManager.GPS_PROVIDER)

                // Providers are visited in order passive, network, GPS; the best of their last
                // known locations is kept, or null when none has one.
                var bestCurrentLocation: GeoLocation? = null
                for (provider in prividers) {
                    val lastKnownLocationAndroid = locationManager.getLastKnownLocation(provider)
                    if (lastKnownLocationAndroid != null) {
                        val lastKnownLocation = GeoLocation(lastKnownLocationAndroid)
                        if (isBetterLocation(lastKnownLocation, bestCurrentLocation)) {
                            bestCurrentLocation = lastKnownLocation
                        }
                    }
                }
                // A null location is set when no provider has a cached fix, and the task still
                // finishes normally.
                setLocation(bestCurrentLocation)
                done()
            }
        }
    }

    override fun doDispose() {}

    /** Determines whether one Location reading is better than the current Location fix
     *
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    fun isBetterLocation(location: GeoLocation, currentBestLocation: GeoLocation?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            Log2.log("currentBestLocation is null")
            return true
        }

        // Check whether the new location fix is newer or older
        val tenMinutesMillis = (10 * 60 * 1000).toLong()
        // Times are in milliseconds, so the 10-minute window is 600000 ms: a fix 11 minutes newer
        // wins at once, and one 11 minutes older loses at once.
        val timeDelta = location.time() - currentBestLocation.time()
        val isSignificantlyNewer = timeDelta > tenMinutesMillis
        val isSignificantlyOlder = timeDelta < -tenMinutesMillis

        if (isSignificantlyNewer) {
            Log2.log("significantlyNewer")
            return true
        } else if (isSignificantlyOlder) {
            Log2.log("significantlyOlder")
            return false
        }

        val isNewer = timeDelta > 0

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = location.accuracy() - currentBestLocation.accuracy()
        // Accuracy is only weighed when the new fix reports 500 or more; below that both accuracy
        // flags are false and the result depends on isNewer alone. For example, new 100 against
        // old 20 while one minute newer gives true.
        val isLocationSignificant = location.accuracy() < 500
        val isLessAccurate = !isLocationSignificant && accuracyDelta > 0
        val isMoreAccurate = !isLocationSignificant && accuracyDelta < 0
        // With new 800 and old 300 the delta is 500, so the new fix is significantly less accurate
        // and is rejected even if newer.
        val isSignificantlyLessAccurate = !isLocationSignificant && accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val newLocation = location.androidLocation()
        val bestLocation = currentBestLocation.androidLocation()
        // With new 800 and old 700 the delta is 100, so the fix is less accurate but not
        // significantly; it is accepted only if newer and from the same provider.
        val isFromSameProvider = newLocation.getProvider() == bestLocation.getProvider()

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // A newer or same-time fix with lower accuracy below 500 cannot reach this branch,
            // because isMoreAccurate is false whenever the new accuracy is under 500.
            Log2.log("moreAccurate")
            return true
        } else if (isNewer && !isLessAccurate) {
            Log2.log("newer and NOT lessAccurate")
            return true
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            Log2.log("newer and NOT significantlyLessAccurate and sameProvider")
            return true
        }
        Log2.log("else")
        return false
    }
}
