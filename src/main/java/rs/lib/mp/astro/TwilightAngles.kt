/*
 * Turns fixed sun, moon and twilight altitude angles, given in degrees, into their sines and
 * returns them by event id. The table is filled on the first lookup.
 */
package rs.lib.mp.astro

import rs.lib.mp.util.MathUtils

object TwilightAngles {

    /**
     * Sine of a predefined sun or twilight position angle.
     */
    @JvmStatic
    fun getAngle(eventId: String): Double {
        if (!initialized) {
            initAngles()
            initialized = true
        }
        val angle = angles[eventId]
        // An id missing from the table throws instead of returning a default.
        if (angle == null) throw RuntimeException("value is null, eventId=" + eventId)
        return angle
    }


    private var initialized: Boolean = false
    private val angles: MutableMap<String, Double> = HashMap<String, Double>()

    private fun initAngles() {
        val degrees = HashMap<String, Double>()
        degrees["sunRiseSet"] = -0.8333333333333334
        degrees["moonRiseSet"] = 0.13333333333333333
        degrees["civilianTwilight"] = -6.0
        degrees["nauticalTwilight"] = -12.0
        degrees["humanDark"] = 2.0
        degrees["astronomicalTwilight"] = -18.0
        for (key: String in degrees.keys) {
            // Degrees become radians and then a sine, so -6.0 degrees gives sin(-0.1047) ≈
            // -0.1045.
            angles[key] = Math.sin(MathUtils.toRadians(degrees[key] as Double))
        }
    }

}
