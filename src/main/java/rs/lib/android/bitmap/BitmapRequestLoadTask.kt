/*
 * Fetches a bitmap through BitmapManager for one source, either a file path or an Android resource
 * id, as a cancellable Task. On start it registers a request on the main thread. It then joins a
 * load already in flight for that source, or takes a cached bitmap, or starts a new
 * BitmapLoadTask. LoadTaskListener carries the load's outcome back to this task's own thread,
 * where bitmap is set and the task either finishes or fails. Cancelling detaches the listener and
 * releases the request made at start.
 */
package rs.lib.android.bitmap

import android.content.Context
import rs.lib.mp.Log2
import rs.lib.mp.Platform
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.util.ObjectIds

open class BitmapRequestLoadTask : Task {
    private var path: String? = null
    /**
     * Stays -1 for a path source; requestBitmap, obtainTask and releaseBitmap all pick the
     * resource branch only when this differs from -1.
     */
    private var resourceId = -1
    private var context: Context? = null
    var bitmap: TextureBase? = null
        private set
    /**
     * The load this task listens to; it is set and cleared only inside main-thread posts.
     */
    private var loadTask: BitmapLoadTask? = null
    /**
     * A single instance is kept so the same listener object can later be removed from the load's
     * signal.
     */
    private val loadListener: EventListener<Event> = LoadTaskListener(this)

    constructor(path: String, name: String) {
        this.path = path
        // The source is appended to the name so debug logs show which bitmap the task is for.
        this.name = "$name-path=$path"
    }

    constructor(context: Context?, resourceId: Int, name: String) {
        this.context = context
        this.resourceId = resourceId
        this.name = "$name-resourceId=$resourceId"
    }

    protected override fun doCancel() {
        if (BitmapManager.INSTANCE.isDebugLogging) {
            Log2.debug("BitmapRequestLoadTask.doCancel(), ${name}")
        }
        // Cleanup runs on the main thread, where loadTask is assigned, so it cannot interleave
        // with doStart's post.
        Platform.getMainThreadController().post {
            loadTask?.let {
                it.onFinishSignal.remove(loadListener)
                loadTask = null
            }
            releaseBitmap()
        }
    }

    override fun doFinish(event: TaskEvent) {
        if (BitmapManager.INSTANCE.isDebugLogging) {
            Log2.debug("BitmapRequestLoadTask.doFinish(), ${name}")
        }
    }

    override fun doStart() {
        if (BitmapManager.INSTANCE.isDebugLogging) {
            Log2.debug("BitmapRequestLoadTask.doStart(), ${name}")
        }

        // The work runs on the main thread because obtainTask and requestBitmap assert that
        // thread, and the cache lookups below share it.
        Platform.getMainThreadController().post {
            requestBitmap()
            // Checked after requestBitmap, so a cancel that arrives before this post still
            // leaves the request counted; doCancel's releaseBitmap balances it.
            if (isCancelled) return@post

            var task: BitmapLoadTask? = null
            // Joining a load already running for the same source avoids loading it twice; this
            // task then just waits for that load's finish signal.
            task = obtainTask()
            if (task != null) {
                task.onFinishSignal.add(loadListener)
                loadTask = task
                return@post
            }

            bitmap = null
            val currentPath = path
            // A path source takes precedence; the resource lookup runs only when path is null.
            bitmap = if (currentPath != null) BitmapManager.INSTANCE.getBitmapByPath(currentPath) else BitmapManager.INSTANCE.getBitmapByResource(resourceId)
            bitmap?.let {
                // Finishing is posted to this task's own thread rather than run on the main
                // thread.
                threadController.post {
                    done()
                }
                return@post
            }


            task = when {
                currentPath != null -> BitmapLoadTask(currentPath)
                // A resource load needs a context; with neither a path nor a context the task
                // throws.
                context != null -> BitmapLoadTask(context!!, resourceId)
                else -> throw IllegalStateException("Unexpected input, path=${path}, context=${context}")
            }
            task.onFinishSignal.add(loadListener)
            loadTask = task

            task.start()
        }
    }

    private fun obtainTask(): BitmapLoadTask? {
        Platform.getMainThreadController().checkThread()
        return when {
            resourceId != -1 -> BitmapManager.INSTANCE.getTaskByResource(resourceId)
            else -> BitmapManager.INSTANCE.getTaskByPath(checkNotNull(path))
        }
    }

    private fun requestBitmap() {
        Platform.getMainThreadController().checkThread()
        when {
            resourceId != -1 -> BitmapManager.INSTANCE.requestResource(resourceId)
            else -> BitmapManager.INSTANCE.requestPath(checkNotNull(path))
        }
    }

    /**
     * The release is handed to the main thread, but bitmap is cleared at once on the calling
     * thread.
     */
    fun releaseBitmap() {
        Platform.getMainThreadController().post {
            when {
                resourceId != -1 -> BitmapManager.INSTANCE.releaseResource(resourceId)
                else -> BitmapManager.INSTANCE.releasePath(checkNotNull(path))
            }
        }
        bitmap = null
    }

    override fun toString(): String {
        return super.toString() + ", path=${path}"
    }

    class LoadTaskListener(private val owner: BitmapRequestLoadTask) : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (owner.isCancelled) return
            val task = (event as TaskEvent).task as BitmapLoadTask
            if (BitmapManager.INSTANCE.isDebugLogging) {
                Log2.debug("BitmapRequestLoadTask, LoadTask.onLoadFinish(), ${owner.name}, cancelled=${task.isCancelled}, task=${ObjectIds.format(task.hashCode())}")
            }

            task.onFinishSignal.remove(this)
            if (task.isCancelled) {
                owner.errorFinish(RsError("error", "Cancelled"))
                return
            }
            val loadedBitmap = task.getBitmap()
            val error = task.error
            // A finished load must yield either a bitmap or an error.
            if (error == null && loadedBitmap == null) {
                throw IllegalStateException("bitmap is null with no error, path=${owner.path}")
            }

            // The owner's fields and its finish are applied on the owner's thread, and
            // cancellation is checked again there because it may arrive before this post runs.
            owner.threadController.post {
                owner.loadTask = null
                owner.bitmap = loadedBitmap

                if (error != null) {
                    owner.errorFinish(error)
                    return@post
                }

                if (owner.isCancelled) return@post
                owner.done()
            }
        }
    }
}
