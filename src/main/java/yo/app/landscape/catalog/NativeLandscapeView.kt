package yo.app.landscape.catalog

import app.texture.BitmapTextureLoadTask
import rs.lib.mp.atlas.TextureBitmap2
import rs.lib.mp.atlas.TextureRegion
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * The view of a native landscape. Their art is not here, so the land is a placeholder: `land.png`
 * of the landscape's folder (one solid shape under the horizon), spread over the manifest's width and
 * height, scaled to the view's width and standing on its bottom, in front of the sky.
 */
open class NativeLandscapeView(landscape: Landscape) : LandscapeView(landscape) {
    private val manifest = checkNotNull(checkNotNull(landscape.info).manifest).defaultView
    val land = TextureBitmap2(null).apply { name = "land" }
    /** Loads the land's texture; the landscape's load waits for it. */
    val landTask = BitmapTextureLoadTask(landscape.yostage.renderer, checkNotNull(landscape.info).localPath + "/land.png")

    init {
        landTask.onFinishSignal.once {
            if (landTask.isSuccess) {
                land.texture = TextureRegion(landTask.texture)
                addChild(land)
                invalidate()
            }
        }
    }

    override fun doLayout() {
        super.doLayout()
        val frame = land.texture?.frame ?: return
        val scale = width / manifest.width
        land.scaleX = manifest.width * scale / frame.width
        land.scaleY = manifest.height * scale / frame.height
        land.y = height - manifest.height * scale
    }

    override fun doBeforeChildrenDispose() {
        landTask.texture.dispose()
        landTask.dispose()
        super.doBeforeChildrenDispose()
    }
}
