/*
 * Loads a landscape's high-resolution cover off the main thread. load resolves the address with
 * pathFor and raises loading. It then fetches the bitmap through Picasso on the IO dispatcher, and
 * back on the main thread it clears loading and dispatches the result on ready. dispose cancels
 * the pending job and drops every listener of both signals.
 */
package yo.host.ui.landscape.fileinfo

import android.graphics.Bitmap
import app.landscape.catalog.LandscapeCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.android.coroutines.AppCoroutines
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.ObservableValue
import yo.host.image.PicassoUtil
import yo.host.image.awaitBitmap
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

/** Loads a landscape's high-resolution cover; ready gets the bitmap, null when it can't be had. */
class CoverLoader {
    val loading = ObservableValue(false)
    val ready = EventSignal<Bitmap?>()
    private var job: Job? = null

    fun load(item: LandscapeViewItem) {
        val path = pathFor(item)
        loading.value = true
        // job holds only the most recent launch, and that is the one dispose cancels.
        job = GlobalScope.launch(AppCoroutines.context + Dispatchers.Main) {
            // An id that is neither remote nor native gives a null path, so ready fires with null
            // without reading disk or network.
            val bitmap = if (path == null) null else withContext(Dispatchers.IO) { PicassoUtil.instance.load(path).awaitBitmap() }
            loading.value = false
            ready.dispatch(bitmap)
        }
    }

    fun dispose() {
        job?.cancel()
        loading.removeAll()
        ready.removeAll()
    }

    companion object {
        /** The cover's address: the server's photo of a server landscape, the bundled cover of a native one. */
        @JvmStatic
        fun pathFor(item: LandscapeViewItem): String? {
            val id = item.landscapeId
            return when {
                LandscapeInfo.isRemote(id) -> PhotoLandscapeView.createFileDownloadUri(id, "photo.jpg")
                // Native covers are bundled assets named by the id with its prefix removed.
                LandscapeInfo.isNative(id) -> "file:///android_asset/landscape/cover/" + LandscapeCatalog.getLandscapeIdWithoutPrefix(id) + ".jpg"
                else -> null
            }
        }
    }
}
