/*
 * Wraps an Android Location and reads latitude, longitude, time and accuracy from it on every
 * call, without copying them.
 */
package rs.lib.mp.location

import android.location.Location

/**
 * One device location fix.
 */
class GeoLocation(private val location: Location) {
    val latitude: Double
        get() = location.latitude

    val longitude: Double
        get() = location.longitude

    fun time(): Long = location.time

    fun accuracy(): Float = location.accuracy

    fun androidLocation(): Location = location
}
