/*
 * Gives the airport landscape a wind sock. After the base view is set, a view part preloads
 * sock.png and builds a three-frame clip from it on attach. The part keeps the clip's wind speed
 * in step with the stage model until detach, and the texture lives until the part is disposed.
 */
package yo.app.landscape.catalog.airport

import app.texture.BitmapTextureLoadTask
import rs.lib.mp.atlas.MovieClip
import rs.lib.mp.atlas.RectF
import rs.lib.mp.atlas.TextureRegion
import yo.app.landscape.catalog.NativeLandscape
import yo.lib.gl.effects.windSock.WindSock
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class AirportLandscape : NativeLandscape() {
    override fun doInit() {
        super.doInit()
        // The wind sock: a clip of the three bands of sock.png in place of the land's
        // sock_mc, turning and playing with the weather's wind while attached.
        val sockTask = BitmapTextureLoadTask(yostage.renderer, checkNotNull(info).localPath + "/sock.png")
        getView().addPart(object : LandscapePart("sock") {
            private var sock: WindSock? = null

            override fun doCreatePreloadTask() = sockTask

            override fun doAttach() {
                val texture = sockTask.texture
                val w = texture.width.toFloat()
                // Each frame is a third of the image's height: a 96-pixel-tall image gives bands
                // starting at y 0, 32 and 64.
                val h = texture.height / 3f
                val mc = MovieClip(Array(3) { TextureRegion(texture, RectF(0f, it * h, w, h)) })
                // Placed at three quarters of the view's width and 60% of its height at attach
                // time, for example (810, 1152) on a 1080 by 1920 view.
                mc.setPosition(view.width * 0.75f, view.height * 0.6f)
                getContentContainer().addChild(mc)
                val sock = WindSock(getContentContainer(), mc)
                sock.setWindSpeed(getStageModel().getWindSpeed2d())
                sock.setPlay(true)
                this.sock = sock
            }

            override fun doStageModelChange(delta: YoStageModelDelta) {
                // Only full or weather changes alter the wind; sock is null while the part is
                // detached, so those changes are then skipped.
                if (delta.all || delta.weather) sock?.setWindSpeed(getStageModel().getWindSpeed2d())
            }

            override fun doDetach() {
                sock?.dispose()
                sock = null
                getContentContainer().removeChildren()
            }

            override fun doDispose() {
                sockTask.texture.dispose()
                sockTask.dispose()
            }
        })
    }
}
