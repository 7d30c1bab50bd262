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
        val d = time / 86400000.0 - 10957.5 // days since J2000
        val g = Math.toRadians(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = Math.toRadians(23.439 - 0.00000036 * d)
        val dec = asin(sin(e) * sin(l))
        val ra = Math.toDegrees(Math.atan2(cos(e) * sin(l), cos(l)))
        val gmst = 280.46061837 + 360.98564736629 * d
        val ha = Math.toRadians(gmst + position.longitude - ra)
        val lat = Math.toRadians(position.latitude)
        val elevation = asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(ha))
        return SunPosition(Math.toDegrees(elevation))
    }
}
