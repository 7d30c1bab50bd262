package rs.lib.mp.animator

import kotlin.math.PI
import kotlin.math.cos

/**
 * The animators' default timing: starts and ends slowly and is fastest in the middle.
 */
class DefaultInterpolator : Interpolator {
    /**
     * Example: 0 gives 0, 0.25 gives about 0.146, 0.5 gives 0.5, 1 gives 1.
     */
    override fun getInterpolation(input: Float): Float = (cos((input + 1) * PI) / 2 + 0.5).toFloat()
}
