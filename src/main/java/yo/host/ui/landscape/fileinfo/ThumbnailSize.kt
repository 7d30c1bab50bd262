package yo.host.ui.landscape.fileinfo

import android.content.Context
import yo.app.R

/** The side of a landscape thumbnail in pixels. */
object ThumbnailSize {
    @JvmStatic
    fun calculate(context: Context): Int = context.resources.getDimensionPixelSize(R.dimen.landscape_thumbnail_size)
}
