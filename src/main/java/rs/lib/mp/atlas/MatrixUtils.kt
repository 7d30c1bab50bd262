package rs.lib.mp.atlas

import kotlin.math.cos
import kotlin.math.sin

/**
 * Column-major matrices as float arrays: 4x4 for cameras and projections, 3x3 for 2D display
 * transforms (a, b, 0, c, d, 0, tx, ty, 1 maps x, y to a*x + c*y + tx, b*x + d*y + ty).
 */
object MatrixUtils {
    @JvmStatic
    fun createIdentity(): FloatArray = identityMatrix4()

    @JvmStatic
    fun identityMatrix4(): FloatArray = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f }

    @JvmStatic
    fun identityMatrix3(): FloatArray = FloatArray(9).also { it[0] = 1f; it[4] = 1f; it[8] = 1f }

    @JvmStatic
    fun setTransform(m: FloatArray, x: Float, y: Float, scaleX: Float, scaleY: Float, rotation: Float, pivotX: Float, pivotY: Float) {
        val c = cos(rotation)
        val s = sin(rotation)
        m[0] = c * scaleX
        m[1] = s * scaleX
        m[3] = -s * scaleY
        m[4] = c * scaleY
        m[6] = x - m[0] * pivotX - m[3] * pivotY
        m[7] = y - m[1] * pivotX - m[4] * pivotY
        m[2] = 0f
        m[5] = 0f
        m[8] = 1f
    }

    /**
     * out = a * b for 3x3 matrices; out may be a or b.
     */
    @JvmStatic
    fun multiply(a: FloatArray, b: FloatArray, out: FloatArray): FloatArray {
        val r = FloatArray(9)
        for (col in 0..2) for (row in 0..2) {
            r[col * 3 + row] = a[row] * b[col * 3] + a[3 + row] * b[col * 3 + 1] + a[6 + row] * b[col * 3 + 2]
        }
        r.copyInto(out)
        return out
    }

    @JvmStatic
    fun transformPoint(m: FloatArray, p: PointF, out: PointF): PointF {
        val x = p.x
        val y = p.y
        out.set(m[0] * x + m[3] * y + m[6], m[1] * x + m[4] * y + m[7])
        return out
    }

    @JvmStatic
    fun inverseTransformPoint(m: FloatArray, p: PointF, out: PointF): PointF {
        val det = m[0] * m[4] - m[3] * m[1]
        val x = p.x - m[6]
        val y = p.y - m[7]
        out.set((m[4] * x - m[3] * y) / det, (m[0] * y - m[1] * x) / det)
        return out
    }

    /**
     * The bounding box of the transformed rectangle.
     */
    @JvmStatic
    fun transformRect(m: FloatArray, r: RectF, out: RectF): RectF {
        val xs = FloatArray(4)
        val ys = FloatArray(4)
        val p = PointF()
        for (i in 0..3) {
            transformPoint(m, PointF(if (i % 2 == 0) r.x else r.right, if (i < 2) r.y else r.bottom), p)
            xs[i] = p.x
            ys[i] = p.y
        }
        out.setBounds(xs.min(), ys.min(), xs.max() - xs.min(), ys.max() - ys.min())
        return out
    }
}
