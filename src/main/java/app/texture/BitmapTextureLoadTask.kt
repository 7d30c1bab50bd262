/*
 * Loads the bitmap for one BitmapTexture as a renderer load task, and must run on the thread owned
 * by threadController. doStart reuses a bitmap the texture already holds; otherwise it chooses a
 * BitmapRequestLoadTask from the texture's path or its locator, subscribes loadListener and starts
 * it. The listener detaches itself, settles the outcome (disposed renderer, cancellation, error,
 * null result or a texture that is already filled) and installs the bitmap only in the last case.
 * doCancel detaches and cancels the pending request, and TextureTaskFactory builds tasks around an
 * existing texture.
 */
package app.texture

import app.android.core.resource.AndroidResourceLocator
import rs.lib.android.bitmap.BitmapRequestLoadTask
import rs.lib.android.bitmap.TextureBase
import rs.lib.mp.Log
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.atlas.DebugFlags
import rs.lib.mp.atlas.Renderer
import rs.lib.mp.atlas.SimpleTextureLoadTask
import rs.lib.mp.atlas.TextureLoadTask
import rs.lib.mp.atlas.load.LoadTaskBuilder
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.resource.Locator
import rs.lib.mp.resource.PathLocator
import rs.lib.mp.task.TaskEvent

class BitmapTextureLoadTask : SimpleTextureLoadTask {
    /**
     * Holds the bitmap request in flight. It is null before start and after completion or
     * cancellation, so doCancel acts only while a load is pending.
     */
    private var bitmap: BitmapRequestLoadTask? = null
    private val renderer: Renderer

    /**
     * Creates a new BitmapTexture for the path and throws unless it is called on the controller's
     * current thread.
     */
    @JvmOverloads constructor(renderer: Renderer, path: String, extras: Int = -1) : super(
        BitmapTexture(
        renderer.textureManager, path, extras
    )
    ) {
        name = path
        this.renderer = renderer
        if(!threadController.isCurrentThread()) throw RuntimeException("main thread, path=$path")
    }

    /**
     * Creates a BitmapTexture from a locator, names the task "resource:" plus the locator, and
     * applies the same thread check.
     */
    constructor(renderer: Renderer, locator: Locator, extras: Int) : super(
        BitmapTexture(
            renderer.textureManager, locator, extras
        )
    ) {
        name = "resource:" + locator.toString()
        this.renderer = renderer
        if(!threadController.isCurrentThread()) throw RuntimeException("main thread, resource=$locator")
    }


    val bitmapTexture:BitmapTexture
        get() = texture as BitmapTexture

    /**
     * Wraps an existing texture and takes the renderer from that texture's manager. This
     * constructor does no thread check.
     */
    constructor(texture: BitmapTexture) : super(texture) {
        name = texture.path
        renderer = texture.textureManager.renderer
    }

    /**
     * Removing the listener before cancelling keeps a late finish event from reaching this task.
     */
    override fun doCancel() {
        bitmap?.let{
            it.onFinishSignal.remove(loadListener)
            it.cancel()
            bitmap = null
        }
    }

    override fun doStart() {
        if(!threadController.isCurrentThread()) throw RuntimeException("main thread, expecting GL thread")
        if(DebugFlags.enabled) Log2.debug("BitmapTextureLoadTask.doStart(), path=${bitmapTexture.path}, resource=${bitmapTexture.resourceLocator}")
        // A texture that already holds a bitmap needs no load, so the task finishes at once.
        if (bitmapTexture.bitmap != null) {
            done()
            return
        }
        val path = bitmapTexture.path
        val resourceLocator = bitmapTexture.resourceLocator
        val task: BitmapRequestLoadTask
        // The path takes precedence over the locator. A locator must be a PathLocator or an
        // AndroidResourceLocator, and any other input throws IllegalStateException.
        when {
            path != null -> {
                task = BitmapRequestLoadTask(path, renderer.name)
            }
            resourceLocator != null -> {
                when (resourceLocator) {
                    is PathLocator -> task = BitmapRequestLoadTask(
                        resourceLocator.path,
                        renderer.name
                    )
                    is AndroidResourceLocator -> {
                        task = BitmapRequestLoadTask(
                            resourceLocator.context,
                            resourceLocator.resourceId,
                            renderer.name
                        )
                    }
                    else -> throw IllegalStateException("Unexpected locator")
                }
            }
            else -> throw IllegalStateException("Unexpected input, path=$path, resource=$resourceLocator")
        }
        // The request is stored before it starts, so doCancel can reach it even if the request
        // finishes synchronously.
        bitmap = task
        task.onFinishSignal.add(loadListener)
        task.start()
    }

    private val loadListener = TextureLoadListener()



    /**
     * Handles the request's finish event. Checks run in order, and in every branch that does not
     * install the bitmap, a bitmap the request produced is released on the disposed, null-result
     * and already-filled paths.
     */
    private inner class TextureLoadListener : EventListener<Event> {
        override fun onEvent(e: Event?) {
            bitmap = null
            if (isCancelled) {
                Log2.info("onBitmapLoadFinish, this task cancelled")
            }
            // The listener removes itself from the finishing request, so each request reports at
            // most once.
            val task = (e as TaskEvent).task as BitmapRequestLoadTask
            task.onFinishSignal.remove(this)

            // With the renderer disposed the bitmap cannot be uploaded, so the task releases it
            // and ends with an error instead of installing it.
            if (texture.textureManager.renderer.isDisposed) {
                Log.let{
                    it.setString("key", "name=${name}")
                    it.setBoolean("isCancelled", isCancelled)
                    it.setBoolean("isDisposed", isDisposed)
                    it.logException(IllegalStateException("PixiRenderer is already disposed, skipped"))
                }
                task.releaseBitmap()
                errorFinish(RsError("error", "renderer is null"))
                return
            }
            // A cancelled request cancels this task instead of reporting an error.
            if (task.isCancelled) {
                cancel()
                return
            }
            val error = task.error
            if (error != null) {
                errorFinish(error)
                return
            }
            val b: TextureBase? = task.bitmap
            if (b == null) {
                var msg = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null"
                msg += ", path=${bitmapTexture.path}"
                msg += ", error=${task.error}"
                msg += ", cancelled=${task.isCancelled}"
                msg += ", finished=${task.isFinished}"
                Log2.info(msg)
                errorFinish(RsError("error", msg))
                task.releaseBitmap()
                return
            }

            // If the texture was disposed, or another load filled it meanwhile, the new bitmap is
            // released and the task still ends successfully.
            if (texture.isDisposed || bitmapTexture.bitmap != null) {
                task.releaseBitmap()
                done()
                return
            }
            bitmapTexture.bitmap = b
            done()
        }
    }

    override fun doFinish(e: TaskEvent) {
        return
    }

    /**
     * Builds a new BitmapTextureLoadTask for the same texture on each create call.
     */
    class TextureTaskFactory(private val texture: BitmapTexture) : LoadTaskBuilder() {
        override fun create(): TextureLoadTask {
            return BitmapTextureLoadTask(texture)
        }
    }
}
