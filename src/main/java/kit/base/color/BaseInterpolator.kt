package kit.base.color

import kit.base.ColorPoint
import rs.lib.mp.color.ColorUtils

/**
 * Colour along x through control points ordered by x: mixed linearly between neighbours, held at
 * the end colours outside them.
 */
open class BaseInterpolator(private val points: Array<ColorPoint>) {
    /** The 0xRRGGBB colour at x, as an Int. */
    fun get(x: Float): Any {
        // Needs at least one point; an empty array throws.
        if (x <= points[0].x) return points[0].color
        for (i in 1 until points.size) {
            val p = points[i]
            if (x <= p.x) {
                val prev = points[i - 1]
                // Fraction between neighbours, e.g. x 15 between points at 10 and 20 gives 0.5.
                return ColorUtils.mix(prev.color, p.color, (x - prev.x) / (p.x - prev.x))
            }
        }
        return points[points.size - 1].color
    }
}
