package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import app.download.DownloadTask
import app.texture.BitmapTexture
import rs.lib.mp.RsError
import rs.lib.mp.atlas.TextureLoadTask
import rs.lib.mp.atlas.load.LoadTaskBuilder
import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import java.io.File

/**
 * Loads the texture of a photo landscape's view, on the stage's thread: a server landscape's photo
 * and mask are downloaded first (the mask may be missing), then LoadFileLandscapeTask renders the
 * photo with the mask cut out, and the result becomes [texture]. A new GL context renders it again
 * (the texture's loadTaskBuilder).
 */
class PhotoTextureLoadTask(private val renderer: GlStageRenderer, val viewInfo: LandscapeViewInfo) : Task() {
    var texture: BitmapTexture? = null
        private set

    init {
        name = "PhotoTextureLoadTask, ${viewInfo.landscapeInfo.id}"
        val id = viewInfo.landscapeInfo.id
        val dir = File(viewInfo.landscapeInfo.localPath ?: "")
        // A downloaded photo is reused; the downloads run only while photo.jpg is absent.
        if (LandscapeInfo.isRemote(id) && !File(dir, "photo.jpg").exists()) {
            // Added before the render's tasks, so the files exist when LoadFileLandscapeTask reads
            // them.
            addChild(DownloadTask(PhotoLandscapeView.createFileDownloadUri(id, "photo.jpg"), dir), false, true)
            addChild(DownloadTask(PhotoLandscapeView.createFileDownloadUri(id, "mask.png"), dir), true, true)
        }
        render { bitmap ->
            texture = BitmapTexture(renderer.textureManager).apply {
                name = viewInfo.landscapeInfo.id
                selectAndroidBitmap(bitmap)
                // The rendered bitmap is recycled after use, so a lost GL texture is restored by
                // rendering the file again.
                loadTaskBuilder = object : LoadTaskBuilder() {
                    override fun create(): TextureLoadTask = ReloadTask(this@apply)
                }
            }
        }.forEach { addChild(it, false, true) }
    }

    /** Renders the photo again into [texture], whose GL texture went with the GL context. */
    private inner class ReloadTask(texture: BitmapTexture) : TextureLoadTask(texture) {
        init {
            // The texture may already be disposed when the render ends; it is then left alone.
            render { if (!texture.isDisposed) texture.selectAndroidBitmap(it) }.forEach { addChild(it, false, true) }
        }
    }

    /**
     * The photo's render, then [use] of the rendered bitmap on the stage's thread (it reaches the
     * file task's resultBitmap on the main thread, before the file task finishes).
     */
    private fun render(use: (Bitmap) -> Unit): List<Task> {
        val fileTask = LoadFileLandscapeTask(viewInfo, false, true)
        return listOf(fileTask, object : Task() {
            override fun doStart() {
                // resultBitmap is read on the main thread, then the result goes back to the
                // stage's thread.
                threadController.runOnUiThread {
                    val bitmap = fileTask.resultBitmap.value
                    threadController.post {
                        if (bitmap == null) {
                            // No bitmap fails the whole load with this error.
                            errorFinish(RsError("error", "Can't load landscape"))
                            return@post
                        }
                        use(bitmap)
                        // use must not keep the bitmap: it is recycled right after.
                        bitmap.recycle()
                        done()
                    }
                }
            }
        })
    }

    companion object {
        /** The power of two nearest n: the largest not over it, or with [up] the smallest not under it; at least 1. */
        @JvmStatic
        fun toNearestPower2(n: Int, up: Boolean): Int {
            // 5 gives 4, or 8 with up; 8 gives 8 either way; anything up to 1 gives 1.
            var p = 1
            while (p * 2 <= n) p *= 2
            return if (up && p < n) p * 2 else p
        }
    }
}
