package yo.app.landscape.catalog

import app.texture.BitmapTextureLoadTask
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.photo.PhotoLand

/**
 * The view of a native landscape. Their art is not here, so the land is a placeholder: `land.png`
 * of the landscape's folder (one solid shape under the horizon), spread over the manifest's width and
 * height, scaled to the view's width and standing on its bottom, in front of the sky.
 */
open class NativeLandscapeView(landscape: Landscape) : LandscapeView(landscape) {
    /**
     * Throws on construction if the landscape has no info or manifest.
     */
    private val manifest = checkNotNull(checkNotNull(landscape.info).manifest).defaultView
    override val land = PhotoLand()
    /** Loads the land's texture; the landscape's load waits for it. */
    val landTask = BitmapTextureLoadTask(landscape.yostage.renderer, checkNotNull(landscape.info).localPath + "/land.png")

    init {
        landTask.onFinishSignal.once {
            if (landTask.isSuccess) {
                // A failed load adds no land at all.
                land.setPhoto(landTask.texture, manifest.width, manifest.height)
                addChild(land)
                invalidate()
            }
        }
    }

    override fun doLayout() {
        super.doLayout()
        // Before the photo is set the land's width is 0, which would divide by zero.
        if (land.width == 0) return
        // View 1080 wide, land 540: scale 2, so land 400 high stands at y = height - 800.
        val scale = width / land.width
        land.scaleX = scale
        land.scaleY = scale
        land.y = height - land.height * scale
    }

    override fun doBeforeChildrenDispose() {
        // The texture is disposed before the task that loaded it.
        landTask.texture.dispose()
        landTask.dispose()
        super.doBeforeChildrenDispose()
    }
}
