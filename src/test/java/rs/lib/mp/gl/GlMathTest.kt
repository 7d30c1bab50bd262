/*
 * Plain JUnit checks of the 2D and 3D vector, matrix and interpolation helpers, with no Android
 * runtime. Rotation is counter-clockwise, and the matrix built by hand, Vector2.rotate and
 * Matrix2.rotation must agree for 90 degrees.
 */
package rs.lib.mp.gl

import org.junit.Assert.assertEquals
import org.junit.Test

class GlMathTest {
    @Test
    fun rotationMatrixTurnsVectorsCounterClockwise() {
        // This matrix maps (1, 0) to (0, 1), a quarter turn counter-clockwise.
        val m = Matrix2(Vector2(0f, 1f), Vector2(-1f, 0f))
        val v = Vector2(1f, 0f).transform(m)
        assertEquals(0f, v.x, 1e-6f)
        assertEquals(1f, v.y, 1e-6f)
        val r = Vector2(1f, 0f).rotate(90f)
        assertEquals(v.x, r.x, 1e-6f)
        assertEquals(v.y, r.y, 1e-6f)
        val rot = Matrix2.rotation(90f)
        assertEquals(m.c, rot.c, 1e-6f)
        assertEquals(m.b, rot.b, 1e-6f)
    }

    @Test
    fun vectorsNormalizeAndCombine() {
        val v = Vector3(3f, 0f, 4f)
        v.normalize()
        assertEquals(0.6f, v.x, 1e-6f)
        assertEquals(0.8f, v.z, 1e-6f)
        assertEquals(2f, Vector3(1f, 2f, 3f).multiply(Vector3(2f, 1f, 0f)).y, 0f)
        assertEquals(11f, Vector2(1f, 2f).dot(Vector2(3f, 4f)), 0f)
        // Matrix2(1f) acts as the identity, so a 1 and d 4 become 2 and 5, then scaling by 2 gives
        // 4 and 10.
        val m = Matrix2(Vector2(1f, 2f), Vector2(3f, 4f)).add(Matrix2(1f)).scale(2f)
        assertEquals(4f, m.a, 0f)
        assertEquals(10f, m.d, 0f)
    }

    @Test
    fun interpolationWrapsAndClamps() {
        // The helpers are called both through Companion and as static members.
        val u = InterpolationUtils.Companion
        // wrap brings -0.5 into 0 up to 2, giving 1.5.
        assertEquals(1.5f, u.wrap(-0.5f, 2f), 0f)
        assertEquals(5f, u.lerp(0f, 10f, 0.5f), 0f)
        assertEquals(1f, u.clamp01(3f), 0f)
        assertEquals(2f, u.clamp(5f, 0f, 2f), 0f)
        assertEquals(0.5f, u.smoothstep(0.5f), 0f)
        // smoothstep is 3t² - 2t³: for 0.25 that is 0.1875 - 0.03125 = 0.15625.
        assertEquals(0.15625f, InterpolationUtils.smoothstep(0.25f), 0f)
    }
}
