/*
 * Loads a texture atlas by running two subtasks in parallel under mainTask: one loads the image as
 * a texture and one loads the FbTextureAtlas binary descriptor. Their sources come either from a
 * path, which gets ".png" and ".bin" appended and can get a DPI folder inserted, or from two
 * locators. When mainTask finishes cleanly, FinishListener holds this task open with a GlTask and
 * posts work to the renderer's thread. That work combines the texture and descriptor into the
 * atlas. Set filtering, dpiId, hackScale and atlasType before init, because doInit and createAtlas
 * read them.
 */
package rs.lib.mp.atlas

import rs.lib.mp.Dpi
import rs.lib.mp.Log2
import rs.lib.mp.fb.BinLoadTask
import rs.lib.mp.fb.FbLoaderFactory
import rs.lib.mp.fb.MpFbTextureAtlas
import rs.lib.mp.resource.Locator
import rs.lib.mp.resource.PathLocator
import rs.lib.mp.task.Task
import rs.lib.mp.task.GlTask
import rs.lib.mp.task.TaskEvent

class TextureAtlasLoadTask : Task {
    @JvmField
    var filtering = 0
    @JvmField
    var dpiId = -1
    @JvmField
    var hackScale = 1f
    @JvmField
    var atlasType = -1
    /**
     * Only "png" produces a texture path; with any other value the path route creates no texture
     * task.
     */
    private var extension = "png"
    private var loadState = -1
    private lateinit var mainTask: Task
    lateinit var atlas: TextureAtlas
        private set
    private lateinit var baseTextureTask: TextureLoadTask
    private lateinit var binLoadTask: BinLoadTask
    private val finishListener = FinishListener()
    private var resolvedPath: String? = null

    /**
     * Example assets://atlas/atlas1
     */
    var path: String? = null
        set(v) {
            field = v
            name = "TextureAtlasLoadTask, path=$field"
        }
    private lateinit var renderer: Renderer

    private var pngLocator: Locator? = null

    private var binLocator: Locator? = null

    constructor(renderer: Renderer, path: String) {
        this.renderer = renderer
        name = "TextureAtlasLoadTask, path=${path}"
        this.path = "assets://${path}"
    }

    constructor(renderer: Renderer, pngResourceLocator: Locator, binResourceLocator: Locator) {
        this.renderer = renderer
        pngLocator = pngResourceLocator
        binLocator = binResourceLocator
    }

    /**
     * Needs a finished baseTextureTask, because it copies this task's settings onto the loaded
     * texture before wrapping it.
     */
    private fun createAtlas(fbAtlas: MpFbTextureAtlas): TextureAtlas {
        val texture = baseTextureTask.texture
        texture.filtering = filtering
        texture.dpiId = dpiId
        texture.hackScale = hackScale
        texture.name = path
        return TextureAtlas(texture, fbAtlas)
    }


    fun whenReady(callback: ReadyCallback) {
        deliverAtlas(callback)
    }

    /**
     * If this task has not succeeded but both subtasks have, the atlas is built right away on the
     * caller's thread. If either subtask failed, the callback gets null.
     */
    private fun deliverAtlas(callback: ReadyCallback) {
        if (isSuccess()) {
            callback.onReady(atlas)
            return
        }
        if (!binLoadTask.isSuccess()) {
            callback.onReady(null)
            return
        }
        if (!baseTextureTask.isSuccess()) {
            callback.onReady(null)
            return
        }
        atlas = createAtlas(binLoadTask.atlas as MpFbTextureAtlas)
        remove(binLoadTask)
        callback.onReady(atlas)
    }

    override fun doDispose() {
        // Neither subtask nor the atlas exists when doInit() returned early.
        if (!::baseTextureTask.isInitialized) return
        if (isSuccess()) {
            atlas.dispose()
        }
        // Only unfinished subtasks are cancelled. The texture is disposed either way, since the
        // task owns it.
        if (!baseTextureTask.isFinished()) {
            baseTextureTask.cancel()
        }
        baseTextureTask.texture.dispose()
        if (!binLoadTask.isFinished()) {
            binLoadTask.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.enabled) {
            Log2.log("TextureAtlasLoadTask.doFinish(), path=${path}, name=$name")
        }
    }

    override fun doInit() {
        resolvedPath = null
        var path: String? = path
        val resourceId: Locator? = pngLocator
        // With neither a path nor a locator, no subtasks are added and the task has nothing to
        // run.
        if (path == null && resourceId == null) return
        if (renderer.isDisposed()) {
            cancel()
            return
        }
        mainTask = Task()
        mainTask.name = "TextureAtlasLoadTask.mainTask"
        if (dpiId != -1) {
            path = path ?: throw IllegalStateException("Required value was null.")
            // The first segment is the one after a scheme such as "assets://"
            val i = path.indexOf("/", path.indexOf("://").let { if (it == -1) 0 else it + 3 })
            var prefix: String? = null
            if (i != -1) {
                prefix = path.substring(0, i)
                path = path.substring(i + 1)
            }
            path = Dpi.folderNames()[dpiId] + "/" + path
            if (prefix != null) {
                path = prefix + "/" + path
            }
        }
        if (path != null) {
            if ("png" == extension) {
                resolvedPath = path + ".png"
            }
            val resolvedPath = resolvedPath
            if (resolvedPath != null) {
                val textureTask = PixiTextureFactory.instance.createTexture(renderer, PathLocator(resolvedPath), atlasType)
                baseTextureTask = textureTask
                mainTask.add(textureTask)
            }
            // The descriptor uses the same base path as the texture, including any DPI folder,
            // with ".bin" in place of ".png".
            val binPath = "$path.bin"
            val binLoadTask = FbLoaderFactory.createLoadTask(PathLocator(binPath), "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        } else if (resourceId != null) {
            name = "TextureAtlasLoadTask, pngResourceId=$resourceId"
            val textureTask = PixiTextureFactory.instance.createTexture(renderer, resourceId, atlasType)
            baseTextureTask = textureTask
            mainTask.add(textureTask)
            val resourceId = binLocator ?: throw IllegalStateException("Required value was null.")
            val binLoadTask = FbLoaderFactory.createLoadTask(resourceId, "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        }
        mainTask.onFinishCallback = finishListener
        add(mainTask)
    }

    companion object {

    }

    inner class FinishListener: Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // When mainTask is cancelled or fails, no atlas is built and no GlTask is added.
            if (mainTask.isCancelled) return
            if (mainTask.getError() != null) {
                Log2.log("TextureAtlasLoadTask error=${mainTask.getError()}, path=${path}")
                return
            }
            // The GlTask keeps this task from finishing until the posted block calls done().
            val glTask = GlTask()
            glTask.name = "TextureAtlasLoadTask, glTask"
            add(glTask)
            renderer.threadController.post {
                // These checks run again on the renderer thread, because the task may be cancelled
                // or disposed after the post.
                if (isCancelled) return@post
                if (isDisposed()) return@post
                atlas = createAtlas(binLoadTask.atlas as MpFbTextureAtlas)
                mainTask.remove(binLoadTask)
                glTask.done()
            }
        }
    }

   interface ReadyCallback {
        fun onReady(atlas: TextureAtlas?)

    }
}
