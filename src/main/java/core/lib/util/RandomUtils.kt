package core.lib.util

import rs.lib.mp.Range
import kotlin.random.Random

/**
 * Random numbers in ranges.
 */
object RandomUtils {
    /** A float from min (inclusive) to max (exclusive). */
    @JvmStatic fun between(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    /**
     * Uses between, so range.min is included and range.max is not.
     */
    @JvmStatic fun fromRange(range: Range): Float = between(range.min, range.max)

    /** An int from min to max, both inclusive. */
    @JvmStatic fun intBetween(min: Int, max: Int): Int = Random.nextInt(min, max + 1)
}
