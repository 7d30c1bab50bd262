/*
 * Computes the sun's elevation for a stored instant and a place. setTime keeps epoch milliseconds
 * (0 until it is called), and getSunPosition reads them. It finds the sun's ecliptic longitude,
 * turns it into declination and right ascension, subtracts the right ascension from the local
 * sidereal time to get the hour angle, and combines that with the latitude into an elevation in
 * degrees.
 */
package rs.lib.mp.astro

import rs.lib.mp.geo.EarthPosition
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * Sun position for a time and place (low-precision solar formulas, good to a fraction of a degree).
 */
class AstroCalculator {
    private var time = 0L

    class SunPosition(val elevation: Double)

    fun setTime(time: Long) {
        this.time = time
    }

    fun getSunPosition(position: EarthPosition): SunPosition {
        val days = time / 86400000.0 - 10957.5 // days since J2000
        val meanAnomaly = Math.toRadians(357.529 + 0.98560028 * days)
        val meanLongitude = 280.459 + 0.98564736 * days
        val eclipticLongitude = Math.toRadians(meanLongitude + 1.915 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly))
        val obliquity = Math.toRadians(23.439 - 0.00000036 * days)
        val declination = asin(sin(obliquity) * sin(eclipticLongitude))
        val rightAscension = Math.toDegrees(Math.atan2(cos(obliquity) * sin(eclipticLongitude), cos(eclipticLongitude)))
        val siderealTime = 280.46061837 + 360.98564736629 * days
        // Longitude is added to the sidereal time, so east counts as positive.
        val hourAngle = Math.toRadians(siderealTime + position.longitude - rightAscension)
        val latitude = Math.toRadians(position.latitude)
        val elevation = asin(sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(hourAngle))
        return SunPosition(Math.toDegrees(elevation))
    }
}
