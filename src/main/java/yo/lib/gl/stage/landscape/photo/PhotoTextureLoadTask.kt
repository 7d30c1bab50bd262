package yo.lib.gl.stage.landscape.photo

import app.download.DownloadTask
import app.texture.BitmapTexture
import rs.lib.mp.RsError
import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import java.io.File

/**
 * Loads the texture of a photo landscape's view, on the stage's thread: a server landscape's photo
 * and mask are downloaded first (the mask may be missing), then LoadFileLandscapeTask renders the
 * photo with the mask cut out, and the result becomes [texture].
 */
class PhotoTextureLoadTask(private val renderer: GlStageRenderer, val viewInfo: LandscapeViewInfo) : Task() {
    var texture: BitmapTexture? = null
        private set
    private val fileTask = LoadFileLandscapeTask(viewInfo, false, true)

    /** The rendered bitmap reaches the file task's resultBitmap on the main thread, before the file task finishes. */
    private val textureTask = object : Task() {
        override fun doStart() {
            threadController.runOnUiThread {
                val bitmap = fileTask.resultBitmap.value
                threadController.post {
                    if (bitmap == null) {
                        errorFinish(RsError("error", "Can't load landscape"))
                        return@post
                    }
                    texture = BitmapTexture(renderer.textureManager).apply {
                        name = viewInfo.landscapeInfo.id
                        selectAndroidBitmap(bitmap)
                    }
                    bitmap.recycle()
                    done()
                }
            }
        }
    }

    init {
        name = "PhotoTextureLoadTask, ${viewInfo.landscapeInfo.id}"
        val id = viewInfo.landscapeInfo.id
        val dir = File(viewInfo.landscapeInfo.localPath ?: "")
        if (LandscapeInfo.isRemote(id) && !File(dir, "photo.jpg").exists()) {
            addChild(DownloadTask(PhotoLandscapeView.createFileDownloadUri(id, "photo.jpg"), dir), false, true)
            addChild(DownloadTask(PhotoLandscapeView.createFileDownloadUri(id, "mask.png"), dir), true, true)
        }
        addChild(fileTask, false, true)
        addChild(textureTask, false, true)
    }

    companion object {
        /** The power of two nearest n: the largest not over it, or with [up] the smallest not under it; at least 1. */
        @JvmStatic
        fun toNearestPower2(n: Int, up: Boolean): Int {
            var p = 1
            while (p * 2 <= n) p *= 2
            return if (up && p < n) p * 2 else p
        }
    }
}
