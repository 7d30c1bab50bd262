package yo.activity

import android.content.Context
import yo.lib.gl.stage.StageStarter
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The main screen's GL view: the home location's landscape stage, with sparks over it.
 */
class MainGlView(context: Context) : YoGLSurfaceView(context) {
    val starter = StageStarter(renderer, "main")

    override fun doGlSurfaceCreated() {
        starter.start()
    }

    override fun doDispose() {
        starter.dispose()
    }
}
