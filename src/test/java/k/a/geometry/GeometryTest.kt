/*
 * Checks point-in-polygon tests on a square and on a concave L, both given as flat x,y arrays. It
 * also checks LineSegment's angle in degrees, its length, and its replacement of a NaN coordinate
 * with 0.
 */
package k.a.geometry

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {
    /**
     * Corners as x,y pairs, making the square from 10,10 to 20,20.
     */
    private val square = doubleArrayOf(10.0, 10.0, 20.0, 10.0, 20.0, 20.0, 10.0, 20.0)

    @Test
    fun polygonContainsPointsInsideOnly() {
        val shape = PolygonShape(square)
        assertTrue(shape.contains(15.0, 15.0))
        assertFalse(shape.contains(25.0, 15.0))
        assertFalse(shape.contains(15.0, 5.0))
        // A concave L: its notch is outside.
        val l = doubleArrayOf(0.0, 0.0, 10.0, 0.0, 10.0, 5.0, 5.0, 5.0, 5.0, 10.0, 0.0, 10.0)
        assertTrue(PolygonUtils.containsPoint(2.0, 8.0, l))
        // 8,8 lies in the missing square from 5,5 to 10,10.
        assertFalse(PolygonUtils.containsPoint(8.0, 8.0, l))
    }

    @Test
    fun lineSegmentMeasuresAndZeroesNaN() {
        val line = LineSegment(0f, 0f, 0f, 2f)
        assertEquals(90f, line.angle, 1e-4f)
        assertEquals(2f, line.length, 0f)
        line.setEnd(-3f, 0f)
        // Ending at -3,0 points along negative x, which is 180 degrees.
        assertEquals(180f, line.angle, 1e-4f)
        assertEquals(0f, LineSegment(Float.NaN, 1f, 1f, 1f).start.x, 0f)
    }
}
