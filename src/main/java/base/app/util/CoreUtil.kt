package base.app.util

import common.app.util.Assert
import yo.lib.gl.stage.landscape.photo.PhotoTextureLoadTask

object CoreUtil {
    /**
     * Uses Assert.check: throws in debug runs and is only logged otherwise.
     */
    @JvmStatic
    fun assertNotNull(value: Any?, message: String) = Assert.check(value != null, message)

    /** A bitmap sample size for a ratio: the largest power of two not over it, at least 1. */
    @JvmStatic
    fun toSampleSize(ratio: Int) = PhotoTextureLoadTask.toNearestPower2(ratio, false)
}
