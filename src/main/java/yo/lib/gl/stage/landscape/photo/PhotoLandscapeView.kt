package yo.lib.gl.stage.landscape.photo

import app.host.landscape.storage.local.LandscapeStorage
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.mp.model.server.YoServer
import java.io.File

/**
 * The view of a photo landscape: its photo (the mask's part cut out, so the sky shows there) covers
 * the view, standing on its bottom, in front of the sky.
 */
class PhotoLandscapeView(landscape: Landscape) : LandscapeView(landscape) {
    override val land = PhotoLand()
    /** Loads the photo's texture; the landscape's load waits for it. */
    val photoTask = PhotoTextureLoadTask(landscape.yostage.renderer, checkNotNull(landscape.info).getDefaultView())

    init {
        // The land is added only on success; after a failed load it stays off the view and its
        // width stays 0.
        photoTask.onFinishSignal.once {
            val texture = photoTask.texture
            if (texture != null) {
                land.setPhoto(texture)
                addChild(land)
                invalidate()
            }
        }
    }

    override fun doLayout() {
        super.doLayout()
        // No photo yet: no size to lay out by, and dividing by 0 is avoided.
        if (land.width == 0) return
        // Takes the larger ratio so the photo covers the whole view and overflows on the other
        // axis.
        val scale = maxOf(width / land.width, height / land.height)
        land.setScaleX(scale)
        land.setScaleY(scale)
        // Centred horizontally: a 1000-wide view with a 1600-wide scaled photo gives x = -300.
        land.x = (width - land.width * scale) / 2
        // Bottom edge on the view's bottom; any overflow is cut off at the top.
        land.y = height - land.height * scale
    }

    override fun doBeforeChildrenDispose() {
        // The texture is null if the load never succeeded.
        photoTask.texture?.dispose()
        photoTask.dispose()
        super.doBeforeChildrenDispose()
    }

    companion object {
        /** The server's address of a file of the server landscape [id]. */
        @JvmStatic
        fun createFileDownloadUri(id: String, fileName: String) =
            YoServer.url + "landscape/" + PhotoLandscape.parseShortId(id) + "/" + fileName

        /** Where the server landscape [id] is downloaded. */
        @JvmStatic
        fun getLandscapeDirForRemoteLandscape(id: String) = File(LandscapeStorage.getDownloadDirPath(PhotoLandscape.parseShortId(id)))
    }
}
