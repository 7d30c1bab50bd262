package yo.lib.gl.stage.landscape

import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.YoStage

/**
 * Loads a landscape for the stage, on the stage's thread: the stage textures first, then whatever
 * else is added, and at the end [create] builds the landscape. [landscape] stays null when there
 * is none or the load failed; the stage then shows its stub sky.
 */
class LandscapeLoadTask(val yostage: YoStage, val landscapeId: String?) : Task() {
    @JvmField
    var landscape: Landscape? = null

    /** Builds the landscape once everything is loaded. */
    var create: (() -> Landscape?)? = null

    init {
        name = "LandscapeLoadTask, landscapeId=$landscapeId"
        // The stage textures join every load, even one with no landscape id.
        add(yostage.textureController.requestLoadTask())
    }

    override fun doFinish(e: TaskEvent) {
        // create runs only after a successful load; a failed load leaves landscape null.
        if (isSuccess) landscape = create?.invoke()
    }
}
