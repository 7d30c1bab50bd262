/*
 * Builds and combines the small matrices that the display tree uses. A display object's local
 * transform comes from setTransform and its world transform from multiply. Points and clip
 * rectangles are mapped with transformPoint, inverseTransformPoint and transformRect.
 */
package rs.lib.mp.atlas

import kotlin.math.cos
import kotlin.math.sin

/**
 * Column-major matrices as float arrays: 4x4 for cameras and projections, 3x3 for 2D display
 * transforms (a, b, 0, c, d, 0, tx, ty, 1 maps x, y to a*x + c*y + tx, b*x + d*y + ty).
 */
object MatrixUtils {
    /**
     * The same as identityMatrix4: a 4x4, not the 3x3 that display transforms use.
     */
    @JvmStatic
    fun createIdentity(): FloatArray = identityMatrix4()

    @JvmStatic
    fun identityMatrix4(): FloatArray = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f }

    @JvmStatic
    fun identityMatrix3(): FloatArray = FloatArray(9).also { it[0] = 1f; it[4] = 1f; it[8] = 1f }

    @JvmStatic
    fun setTransform(matrix: FloatArray, x: Float, y: Float, scaleX: Float, scaleY: Float, rotation: Float, pivotX: Float, pivotY: Float) {
        val cosine = cos(rotation)
        val sine = sin(rotation)
        matrix[0] = cosine * scaleX
        matrix[1] = sine * scaleX
        matrix[3] = -sine * scaleY
        matrix[4] = cosine * scaleY
        // Chosen so the pivot lands on x, y: with no rotation, scale 2 and pivot (10, 0), tx is x
        // - 20, and the pivot maps to 2*10 + x - 20 = x.
        matrix[6] = x - matrix[0] * pivotX - matrix[3] * pivotY
        matrix[7] = y - matrix[1] * pivotX - matrix[4] * pivotY
        matrix[2] = 0f
        matrix[5] = 0f
        matrix[8] = 1f
    }

    /**
     * out = a * b for 3x3 matrices; out may be a or b.
     */
    @JvmStatic
    fun multiply(a: FloatArray, b: FloatArray, out: FloatArray): FloatArray {
        // Results go to a temporary array first, which is what lets out be a or b.
        val result = FloatArray(9)
        for (col in 0..2) for (row in 0..2) {
            result[col * 3 + row] = a[row] * b[col * 3] + a[3 + row] * b[col * 3 + 1] + a[6 + row] * b[col * 3 + 2]
        }
        result.copyInto(out)
        return out
    }

    @JvmStatic
    fun transformPoint(matrix: FloatArray, point: PointF, out: PointF): PointF {
        val x = point.x
        val y = point.y
        out.set(matrix[0] * x + matrix[3] * y + matrix[6], matrix[1] * x + matrix[4] * y + matrix[7])
        return out
    }

    @JvmStatic
    fun inverseTransformPoint(matrix: FloatArray, point: PointF, out: PointF): PointF {
        // Removes the translation, then applies the inverse of the 2x2 part: it swaps a and d and
        // negates b and c over the determinant.
        val det = matrix[0] * matrix[4] - matrix[3] * matrix[1]
        val x = point.x - matrix[6]
        val y = point.y - matrix[7]
        out.set((matrix[4] * x - matrix[3] * y) / det, (matrix[0] * y - matrix[1] * x) / det)
        return out
    }

    /**
     * The bounding box of the transformed rectangle.
     */
    @JvmStatic
    fun transformRect(matrix: FloatArray, rect: RectF, out: RectF): RectF {
        val xs = FloatArray(4)
        val ys = FloatArray(4)
        val point = PointF()
        for (i in 0..3) {
            // Index i picks a corner: even i takes rect.x, odd i right; i below 2 takes rect.y,
            // otherwise bottom.
            transformPoint(matrix, PointF(if (i % 2 == 0) rect.x else rect.right, if (i < 2) rect.y else rect.bottom), point)
            xs[i] = point.x
            ys[i] = point.y
        }
        // Width and height are the spans between the extremes of the four mapped corners.
        out.setBounds(xs.min(), ys.min(), xs.max() - xs.min(), ys.max() - ys.min())
        return out
    }
}
