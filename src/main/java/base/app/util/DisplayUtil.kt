package base.app.util

import android.content.Context

object DisplayUtil {
    /** The display's width and height in pixels. */
    @JvmStatic
    fun getDisplaySize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        // Index 0 is the width and index 1 the height, as ScreenInfo reads them.
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
