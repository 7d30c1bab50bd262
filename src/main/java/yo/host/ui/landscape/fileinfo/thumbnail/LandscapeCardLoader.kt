package yo.host.ui.landscape.fileinfo.thumbnail

import android.content.Context
import android.graphics.Bitmap
import base.app.geom.ScaleSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.android.coroutines.AppCoroutines
import rs.lib.mp.event.EventSignal
import yo.host.image.PicassoUtil
import yo.host.image.awaitBitmap
import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * Loads a landscape's thumbnail for its card: the server's thumbnail of a server landscape, else
 * the landscape's own picture; loadedEvent gets it, null when it can't be had.
 */
class LandscapeCardLoader(context: Context) {
    var thumbnailSize = ScaleSize(0, 0)
    val loadedEvent = EventSignal<Bitmap?>()
    private var job: Job? = null

    fun loadCover(item: LandscapeViewItem) {
        val path = item.thumbnailUrl ?: item.landscapeId
        job = GlobalScope.launch(AppCoroutines.context + Dispatchers.Main) {
            val bitmap = withContext(Dispatchers.IO) {
                PicassoUtil.instance.load(path).resize(thumbnailSize.width, thumbnailSize.height).centerCrop().awaitBitmap()
            }
            loadedEvent.dispatch(bitmap)
        }
    }

    fun clear() {
        job?.cancel()
    }
}
