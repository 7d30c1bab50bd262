package rs.lib.mp.fb

import app.dorbevio.FbObjectLoadTask
import rs.lib.mp.resource.Locator
import rs.lib.mp.task.Task

/**
 * Loads a FlatBuffers .bin as the resource registered under [mpResourceId]; the object read is [atlas].
 */
class BinLoadTask(locator: Locator, mpResourceId: String) : Task() {
    private val loadTask = FbObjectLoadTask(locator, mpResourceId)

    /**
     * Read from the inner task on every access. Its type depends on the factory registered for the
     * resource id.
     */
    val atlas: Any?
        get() = loadTask.result

    init {
        name = "BinLoadTask, $locator"
        add(loadTask)
    }
}
