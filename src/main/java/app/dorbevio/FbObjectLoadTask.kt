/*
 * Loads a FlatBuffers-backed object on a background worker. Bytes are read whole from a file path,
 * an app asset or a raw Android resource. They are then turned into an object either by the
 * factory registered under the given resource id or by the supplied parser. doStart builds and
 * starts the worker, and the worker's finish callback copies its error or results into this task.
 * doCancel stops a running worker, and a cancelled run publishes nothing.
 */
package app.dorbevio

import android.content.res.AssetManager
import android.os.Bundle
import app.android.core.resource.AndroidResourceLocator
import com.google.flatbuffers.Table
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import rs.lib.mp.ContextHolder
import rs.lib.mp.Debug
import rs.lib.mp.Log
import rs.lib.mp.RsError
import rs.lib.mp.fbobject.ContentHolder
import rs.lib.mp.fbobject.MpResource
import rs.lib.mp.fbobject.MpResourceFactories
import rs.lib.mp.fbobject.MpResourceFactory
import rs.lib.mp.fbobject.MpResourceLoadTask
import rs.lib.mp.resource.Locator
import rs.lib.mp.resource.PathLocator
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WorkerTask

class FbObjectLoadTask : MpResourceLoadTask {
    companion object

    interface Parser<T : Table> {
        fun parse(bb:ByteBuffer): T
    }

    private var loadTask: WorkerTask? = null
    private lateinit var resourceLocator: Locator
    /**
     * Only the two parser constructors assign this; the resource-id constructor leaves it
     * uninitialised, which is fine because doRun reads it only when resourceId is null.
     */
    private lateinit var parser: Parser<*>
    /**
     * When non-null this selects the factory path in doRun instead of the parser.
     */
    private var resourceId: String? = null
    val bundle = Bundle()
    constructor(resourceLocator: Locator, parser: Parser<*>): super() {
        this.resourceLocator = resourceLocator
        this.parser = parser
    }

    constructor(path: String, parser: Parser<*>): this(PathLocator(path), parser) {
        setName("FbObjectLoadTask, path=$path")
    }

    constructor(resourceLocator: Locator, mpResourceId: String): super() {
        setName("FbObjectLoadTask, mpResourceId=$mpResourceId")
        this.resourceLocator = resourceLocator
        this.resourceId = mpResourceId
    }

    override fun doCancel() {
        val task = loadTask
        if (task != null && task.isRunning)
            task.cancel()
    }

    override fun doStart() {
        val task = object : WorkerTask() {
            // Results stay on the worker and are copied to this task only in the finish callback,
            // after the worker has ended.
            var resultData: MpResource? = null
            var loadedObject: Any? = null

            override fun doRun() {
                var stream: InputStream? = null
                try {
                    when (val locator = resourceLocator) {
                        is PathLocator -> {
                            val assets: AssetManager = ContextHolder.getContext().assets
                            val path = locator.path()
                            // Paths with the "assets://" prefix are read from the app assets
                            if (path.startsWith("assets://")) {
                                stream = assets.open(path.substring(9))
                            } else {
                                Log.setString("path", path)
                                stream = FileInputStream(File(path))
                            }
                        }
                        is AndroidResourceLocator -> {
                            val resourceId = locator.resourceId()
                            setName("FbObjectLoadTask, resourceId=$resourceId")
                            stream = locator.context().resources.openRawResource(resourceId)
                        }
                        else -> {
                            throw IllegalStateException("Unexpected input, resourceLocator=$locator")
                        }
                    }
                    // The whole stream is read to its end, however many reads that takes.
                    val arr = stream.readBytes()
                    resourceId?.let {
                        // An id with no registered factory makes checkNotNull throw, and the catch
                        // below turns that into a load error like any read failure.
                        val p = checkNotNull(MpResourceFactories.getMap().get(it) as MpResourceFactory<ContentHolder>?)
                            .create(ByteBuffer.wrap(arr))
                        loadedObject = p.getContent()
                        resultData = p as MpResource
                    } ?: run {
                        loadedObject = parser.parse(ByteBuffer.wrap(arr))
                    }
                } catch (e: Exception) {
                    if (Debug.isEnabled)
                        Log.logException(IllegalStateException("FBObject load error"))
                    val error = RsError("error", "FBObject load error")
                    error.setDetails(e.message)
                    // Inside the worker object this is the worker's own errorFinish, so the error
                    // reaches this task through task.error in the finish callback.
                    errorFinish(error)
                } finally {
                    // A failing close is ignored so it cannot replace an already recorded result
                    // or error.
                    try {
                        stream?.close()
                    } catch (_: IOException) {
                    }
                }
            }
        }
        loadTask = task
        task.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled worker finishes without passing on an error or a result.
                if (task.isCancelled) return
                task.error?.let {
                    errorFinish(it)
                    return
                }
                // The resource and result are set before done(), so both are in place once this
                // task completes.
                setMpResource(task.resultData)
                result = task.loadedObject
                done()
            }
        }

        task.start()
    }

    fun putFloat(name: String, v: Float) {
        bundle.putFloat(name, v)
    }

    /**
     * Only the finish callback assigns this; it stays null until a successful load.
     */
    var result: Any? = null
        private set
}
