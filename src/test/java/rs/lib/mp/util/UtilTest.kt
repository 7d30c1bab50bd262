/*
 * Checks small helpers: URL query lookup, decimal formatting with a dot, great-circle distance and
 * twilight angles.
 */
package rs.lib.mp.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import rs.lib.mp.astro.TwilightAngles

class UtilTest {
    @Test
    fun urlParamIsReadFromQuery() {
        val url = "https://x.org/a?id=5&name=Oslo&xid=9"
        assertEquals("5", UrlUtils.getUrlParam(url, "id"))
        // xid=9 doesn't match id, and an absent name gives null.
        assertNull(UrlUtils.getUrlParam(url, "lang"))
    }

    @Test
    fun numbersFormatWithUsDecimals() {
        assertEquals("3.14", MathUtils.formatDecimal(3.14159f, 2))
        assertEquals("3", MathUtils.formatDecimal(2.6f, 0))
        assertEquals("1.50", StringUtilsKt.format("%.2f", 1.5))
        // Zero decimals round 2.6 up to 3, and the fractional part keeps the sign: -2.75 gives
        // -0.75.
        assertEquals(-0.75f, MathUtils.fractionalPart(-2.75f), 0f)
    }

    @Test
    fun geoAndAstroAngles() {
        // One degree of a great circle on a 6371 km sphere.
        assertEquals(111194.93, GeoUtils.haversineMeters(0.0, 0.0, 1.0, 0.0), 0.01)
        // The span across the ±180 line is also one degree, not 359.
        assertEquals(111194.93, GeoUtils.haversineMeters(0.0, 179.5, 0.0, -179.5), 0.01)
        assertEquals(Math.sin(Math.toRadians(-6.0)), TwilightAngles.getAngle("civilianTwilight"), 1e-12)
        assertEquals(-0.014543897651582657, TwilightAngles.getAngle("sunRiseSet"), 1e-12)
        try {
            TwilightAngles.getAngle("noon")
            throw AssertionError()
        } catch (e: RuntimeException) {
            // An unknown id throws with this message.
            assertEquals("value is null, eventId=noon", e.message)
        }
    }
}
