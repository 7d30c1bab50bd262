package yo.lib.gl.stage.landscape

import yo.lib.gl.stage.YoStage

/**
 * Makes the load task of a landscape by its id; an id it does not know gives no landscape.
 */
object LandscapeLoadTaskFactory {
    @JvmStatic
    fun build(yostage: YoStage, landscapeId: String?): LandscapeLoadTask {
        val task = LandscapeLoadTask(yostage, landscapeId)
        when (landscapeId) {
            SkyLandscape.ID -> task.create = { SkyLandscape(yostage) }
        }
        return task
    }
}
