package yo.activity

import android.content.Context
import yo.lib.gl.stage.StageStarter
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The main screen's GL view: the home location's landscape stage, with sparks over it.
 */
class MainGlView(context: Context) : YoGLSurfaceView(context) {
    /**
     * onBuilt is set at once, before doGlSurfaceCreated can start the starter.
     */
    val starter = StageStarter(renderer, "main").apply { onBuilt = ::addSparks }

    /** Sparks over the stage, once its textures are there. */
    private fun addSparks(yostage: YoStage) {
        val textures = yostage.textureController.requestLoadTask()
        textures.onFinishSignal.add {
            // A failed texture load leaves the stage without sparks.
            if (textures.isSuccess) {
                val spark = SparkEffect(yostage)
                spark.sparkSymbol = "spark"
                yostage.addChild(spark)
                spark.setSize(yostage.width, yostage.height)
                spark.start()
            }
        }
    }

    override fun doGlSurfaceCreated() {
        starter.start()
    }
}
