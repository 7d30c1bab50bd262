package app.sprite.tree

import app.dorbevio.FbObjectLoadTask
import app.dorbevio.Scene
import app.texture.BitmapTexture
import app.texture.BitmapTextureLoadTask
import rs.lib.mp.atlas.Renderer
import rs.lib.mp.atlas.SpriteTree
import rs.lib.mp.atlas.TextureLoadTask
import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.display.SceneDisplayObject
import rs.lib.mp.task.TaskEvent

class SpriteTreeDiskLoadTask @JvmOverloads constructor(
    renderer: Renderer,
    private val path: String,
    private val useAssets: Boolean = true
) : SpriteTreeLoadTask(renderer) {

    private lateinit var textureLoadTask: TextureLoadTask
    private lateinit var dobTreeTask: FbObjectLoadTask
    private lateinit var dobTask: DisplayObject

    init {
        setName("SpriteTreeDiskLoadTask(), path=$path")
    }

    /**
     * The texture is freed only when the task started and did not succeed, so a failed load does
     * not leak the GL texture; a task cancelled in doInit made none. On success its ownership
     * passes to the SpriteTree.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)

        if (!isStarted()) return

        if (!isSuccess()) {
            if (::textureLoadTask.isInitialized) textureLoadTask.texture.dispose()
            return
        }

        // Reading result only after success matters because a failed parse would have no Scene to
        // cast.
        val dobTree = dobTreeTask.result as Scene
        val dob = SceneDisplayObject(dobTree)

        dobTask = dob
        val texture = textureLoadTask.texture
        // Filtering is applied only once the texture loaded successfully, right before it is
        // handed to SpriteTree.
        texture.setFiltering(2)
        spriteTree = SpriteTree(texture, dob)
    }

    override fun doInit() {
        // A renderer that is already disposed cancels the task before any child load is added.
        if (renderer.isDisposed) {
            cancel()
            return
        }

        // load bitmap
        val bitmapPath = if (useAssets) {
            "assets://$path.png"
        } else {
            "$path.png"
        }
        // The png and bin loads are added as separate child tasks and run under this composite
        // task, and doFinish reads both of them.
        val textureLoadTask = BitmapTextureLoadTask(BitmapTexture(renderer.textureManager, bitmapPath))
        add(textureLoadTask)
        this.textureLoadTask = textureLoadTask

        // load format binary
        val binaryPath = if (useAssets) {
            "assets://$path.bin"
        } else {
            "$path.bin"
        }
        val dobTreeTask = FbObjectLoadTask(binaryPath, DisplayObjectParser())
        add(dobTreeTask)
        this.dobTreeTask = dobTreeTask
    }

    override fun toString(): String = super.toString() + ", path=$path"
}
