package rs.lib.graphics

/**
 * Helpers for 3x3 display transforms (see MatrixUtils).
 */
object TransformUtils {
    @JvmStatic
    fun copyTransform(source: FloatArray, target: FloatArray) {
        source.copyInto(target, 0, 0, 9)
    }
}
