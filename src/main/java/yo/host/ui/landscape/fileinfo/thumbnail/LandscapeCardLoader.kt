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
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.photo.LoadFileLandscapeTask

/**
 * Loads a landscape's thumbnail for its card: the server's thumbnail of a server landscape, else
 * the landscape's own picture; loadedEvent gets it, null when it can't be had.
 */
class LandscapeCardLoader(context: Context) {
    /**
     * Must be set before a server thumbnail loads; Picasso's resize rejects both sides being 0.
     */
    var thumbnailSize = ScaleSize(0, 0)
    val loadedEvent = EventSignal<Bitmap?>()
    private var job: Job? = null

    fun loadCover(item: LandscapeViewItem) {
        // With no thumbnail URL the landscape's own picture is read instead, and no job is kept.
        val path = item.thumbnailUrl ?: return loadPhoto(item.landscapeId)
        job = GlobalScope.launch(AppCoroutines.context + Dispatchers.Main) {
            val bitmap = withContext(Dispatchers.IO) {
                // Cropped, centered, to exactly the thumbnail size.
                PicassoUtil.instance.load(path).resize(thumbnailSize.width, thumbnailSize.height).centerCrop().awaitBitmap()
            }
            loadedEvent.dispatch(bitmap)
        }
    }

    /** The landscape's own photo (a folder's photo.jpg, a zip's photo entry), read as the landscape loads it. */
    private fun loadPhoto(landscapeId: String) {
        val info = LandscapeInfo(landscapeId).also { it.localPath = landscapeId.removePrefix("file://") }
        val task = LoadFileLandscapeTask(LandscapeViewInfo(info), false, false)
        // Fires once, with whatever bitmap the task holds when it finishes.
        task.onFinishSignal.once { loadedEvent.dispatch(task.pictureBitmap) }
        task.start()
    }

    fun clear() {
        // Cancels only a server load; a file load runs on and still dispatches.
        job?.cancel()
    }
}
