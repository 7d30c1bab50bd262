/*
 * Exercises the texture layer on a GLSurfaceViewStage whose GL calls all go to a proxy returning
 * null. GL-thread work is posted to the main looper, so idle() runs it. Load tasks for bitmaps,
 * atlases and sprite trees are run to their end. Uploads happen only when unbindTextures is
 * called, so GL names and memory use are checked after it. The GlUploads shadow replaces the
 * GLES20 uploads in two tests and records their formats in a static list that setUp clears.
 */
package app.texture

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import app.sprite.tree.NineSliceTextures
import app.sprite.tree.SpriteTreeDiskLoadTask
import app.sprite.tree.TwoSliceTextures
import k.a.glthread.GLSurfaceViewStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.GraphicsMode
import rs.lib.android.bitmap.BitmapManager
import rs.lib.android.bitmap.BitmapRequestLoadTask
import rs.lib.android.bitmap.IntBufferBitmap
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.RectF
import rs.lib.mp.atlas.TextureAtlasLoadTask
import rs.lib.mp.atlas.Sprite
import rs.lib.mp.atlas.TextureRegion
import rs.lib.mp.task.Task
import yo.lib.gl.stage.YoStageTextureController
import java.io.File
import java.lang.reflect.Proxy
import java.nio.Buffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TexturesTest {
    /**
     * Every GL10 method returns null, so the stage comes up without a GL context.
     */
    private val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    private val view = object : GLSurfaceView(RuntimeEnvironment.getApplication()) {
        // The GL thread is this test's main thread
        override fun queueEvent(r: Runnable) {
            // Work that the renderer queues for its GL thread runs when the main looper is idled.
            Handler(Looper.getMainLooper()).post(r)
        }
    }
    /**
     * Surface creation and the 800x600 size happen once per test instance, before the test body
     * runs.
     */
    private val renderer = GLSurfaceViewStage(view, "test").apply {
        onSurfaceCreated(gl, object : EGLConfig() {})
        onSurfaceChanged(gl, 800, 600)
    }
    /**
     * Read through the renderer on each use instead of being stored.
     */
    private val manager get() = renderer.textureManager

    @org.junit.Before
    fun setUp() {
        rs.lib.mp.task.decodeOnce()
        rs.lib.mp.task.forgetLoadsOfEndedTests()
        // calls lives in a companion object and would otherwise carry over from earlier tests.
        GlUploads.calls.clear()
    }

    @After
    fun tearDown() {
        renderer.threadController?.dispose()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Task> run(task: T): T = rs.lib.mp.task.runTasks(task)[0]

    @Test
    fun bitmapTextureLoadsAndReloadsAfterContextLoss() {
        val texture = run(BitmapTextureLoadTask(renderer, "landscape/sky/oc1.png")).bitmapTexture
        assertEquals(16, texture.width)
        // The texture waits in pendingTextures until unbindTextures uploads it.
        assertTrue(manager.pendingTextures.contains(texture))
        renderer.unbindTextures()
        assertTrue(texture.glTextureName != -1)
        // Idling runs the posted work, after which the texture no longer holds its bitmap.
        idle()
        assertNull(texture.bitmap)

        var reloads = 0
        texture.onReload.add { reloads++ }
        // A new surface stands for a lost GL context: the texture's GL name is reset to -1 and a
        // reload task appears.
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 800, 600)
        assertEquals(-1, texture.glTextureName)
        // The reload fires onReload once, and the texture is uploaded again at the next
        // unbindTextures.
        assertTrue(run(manager.getReloadTask()!!).isSuccess)
        assertEquals(1, reloads)
        renderer.unbindTextures()
        assertTrue(texture.glTextureName != -1)
        texture.dispose()
        assertFalse(manager.isRegistered(texture))

        // 1000x1000 takes 3 whole MiB, and gives them back when disposed
        val big = BitmapTexture(manager, IntBufferBitmap.wrap(IntArray(1000 * 1000), 1000, 1000, "big"))
        big.name = "big"
        val before = manager.memoryMb
        renderer.unbindTextures()
        // Memory is counted when the upload happens, not when the texture is made.
        assertEquals(before + 3, manager.memoryMb, 0.0)
        big.dispose()
        assertEquals(before, manager.memoryMb, 0.0)
    }

    @Test
    fun textureAtlasLoadsPngAndBinWithItsDpiFolder() {
        // Loads the png with its region file, and the task's filtering is passed to the atlas
        // texture.
        val task = run(TextureAtlasLoadTask(renderer, "landscape/sky/sky").apply { filtering = 2 })
        assertEquals(16f, task.atlas.getRegion("sun").frame.width)
        assertEquals(2, task.atlas.texture.filtering)
        // A name that the region file lacks gives null.
        assertNull(task.atlas.getRegion("comet"))
        // assets://landscape/mdpi/sky/sky
        val dpi = run(TextureAtlasLoadTask(renderer, "landscape/sky/sky").apply { dpiId = 1 })
        // The mdpi copy's sun is 8 wide, against 16 in the default copy.
        assertEquals(8f, dpi.atlas.getRegion("sun").frame.width)
        // Disposing the task disposes the atlas texture and empties its regions.
        task.dispose()
        assertTrue(task.atlas.texture.isDisposed)
        assertNull(task.atlas.getRegion("sun"))

        // A path with no atlas ends the task with an error.
        assertTrue(run(TextureAtlasLoadTask(renderer, "landscape/none")).error != null)
        // Without a path nothing is loaded, and nothing is disposed
        run(TextureAtlasLoadTask(renderer, "landscape/sky/sky").apply { path = null }).dispose()
    }

    @Test
    fun spriteTreeDiskLoadTaskBuildsDisplayObjects() {
        // Loads the sprite tree's texture and its tree of named nodes.
        val task = run(SpriteTreeDiskLoadTask(renderer, "landscape/share/landscape_share"))
        val tree = task.spriteTree!!
        assertEquals(2, tree.texture.filtering)
        val sparks = tree.buildDisplayObject("sparks") as DisplayObjectContainer
        // sparks is a container at 5,6. Its one child is a sprite at 1,2 that is 8 wide and cut
        // from the tree's texture.
        assertEquals(listOf(5f, 6f), listOf(sparks.x, sparks.y))
        val spark = sparks.children.single() as Sprite
        assertEquals(listOf("spark", 1f, 2f, 8f), listOf(spark.name, spark.x, spark.y, spark.width))
        assertSame(tree.texture, spark.texture.baseTexture)
        // Unknown node names give null.
        assertNull(tree.buildDisplayObject("none"))
        task.dispose()
        assertTrue(tree.texture.isDisposed)

        val missing = run(SpriteTreeDiskLoadTask(renderer, "landscape/none"))
        assertNull(missing.spriteTree)
        // The failed load leaves no texture registered.
        assertTrue(manager.registeredTextures.isEmpty())
    }

    @Test
    fun loadsOnADisposedRendererEndWithoutKeepingTheirBitmaps() {
        val path = "landscape/sky/star.png"
        // Another test's stage may still hold it
        val before = BitmapManager.describeItems()
        // Holds the bitmap so it stays cached while the next load runs.
        val held = run(BitmapRequestLoadTask(path, "test"))
        // The request finds the bitmap cached and queues its finish; the renderer is disposed first
        val load = BitmapTextureLoadTask(renderer, path).apply { start() }
        shadowOf(Looper.getMainLooper()).runOneTask()
        renderer.dispose()
        // The load ends in error because its renderer is gone.
        assertTrue(run(load).error != null)
        held.releaseBitmap()
        idle()
        // Once the hold is released and the looper idled, BitmapManager holds what it did before,
        // so the failed load kept nothing.
        assertEquals(before, BitmapManager.describeItems())
        // A sprite tree asked of the disposed renderer is cancelled before it loads anything
        assertTrue(run(SpriteTreeDiskLoadTask(renderer, "landscape/share/landscape_share")).isCancelled)
    }

    @Test
    @Config(shadows = [GlUploads::class])
    fun bitmapTexturesUploadInTheirOnePixelFormat() {
        // A bitmap texture takes its size from the bitmap.
        assertEquals(2, BitmapTexture(manager, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)).width)
        // 2x2 pixels at the top of 4 rows, in RGB
        BitmapTexture(manager, "padded", 4).apply {
            pixelFormat = GLES20.GL_RGB
            setBitmap(IntBufferBitmap.wrap(IntArray(4), 2, 2, "padded"))
        }
        renderer.unbindTextures()
        // 6408 is GL_RGBA and 6407 is GL_RGB. The plain bitmap uploads as RGBA, and the padded
        // texture uploads an RGB image and then an RGB sub-image. containsAll leaves their order
        // unchecked.
        assertTrue(GlUploads.calls.containsAll(listOf("image 6408 6408", "image 6407 6407", "sub 6407")))
    }

    @Test
    @Config(shadows = [GlUploads::class])
    fun glTexturesUploadInFormatsGlTakesAndCloseTheirFiles() {
        // A half-float RGBA target
        rs.lib.mp.gl.Texture(4, 4, 4, 0, 1)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "t.png")
        file.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rs.lib.mp.gl.Texture(RuntimeEnvironment.getApplication(), file.path, 0)
        // 34842 is GL_RGBA16F, the half-float target, and it is followed by the png file's RGBA
        // upload. Here the order is checked as well.
        assertEquals(listOf("image 34842 6408", "image 6408 6408"), GlUploads.calls)
        // The file is closed once the texture has been made.
        assertFalse(rs.lib.mp.task.isOpen(file))
    }

    /** Records the internal and pixel formats of texture uploads. */
    @Implements(GLES20::class)
    class GlUploads {
        companion object {
            /**
             * Static, so it keeps the records of every shadowed call until setUp clears them.
             */
            val calls = mutableListOf<String>()

            @JvmStatic
            @Implementation
            fun glTexImage2D(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, border: Int, format: Int, type: Int, pixels: Buffer?) {
                // Records the formats only; no upload happens.
                calls += "image $internalFormat $format"
            }

            @JvmStatic
            @Implementation
            fun glTexSubImage2D(target: Int, level: Int, x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer?) {
                calls += "sub $format"
            }
        }
    }

    @Test
    fun nineAndTwoSliceTexturesCutRegions() {
        // A hackScale of 2 halves the grid and slice positions given below.
        val texture = BitmapTexture(manager).apply { hackScale = 2f }
        val region = TextureRegion(texture, RectF(10f, 20f, 100f, 50f))
        fun RectF.list() = listOf(x, y, width, height)

        // The grid is in unscaled units: left 10, top 5, centre 60x30
        val nine = NineSliceTextures(region, RectF(20f, 10f, 120f, 60f))
        assertEquals(listOf(10f, 20f, 10f, 5f), nine.topLeft.frame.list())
        assertEquals(listOf(20f, 25f, 60f, 30f), nine.middleCenter.frame.list())
        // The right column is 100 - 10 - 60 = 30 wide at x 10 + 10 + 60 = 80. The bottom row is 50
        // - 5 - 30 = 15 high at y 20 + 5 + 30 = 55.
        assertEquals(listOf(80f, 55f, 30f, 15f), nine.bottomRight.frame.list())

        // 20 and 40 halve to 10 and 20, giving pieces of width 10, 20 and the remaining 100 - 30 =
        // 70.
        val across = TwoSliceTextures(region, 20f, 40f)
        assertEquals(listOf(10f, 20f, 10f, 50f), across.firstPiece!!.frame.list())
        assertEquals(listOf(20f, 20f, 20f, 50f), across.secondPiece!!.frame.list())
        assertEquals(listOf(40f, 20f, 70f, 50f), across.lastPiece!!.frame.list())
        val down = TwoSliceTextures(region, 20f, 40f, "Vertical")
        // Vertical cuts the height instead: the last piece starts at y 20 + 10 + 20 = 50 and keeps
        // 50 - 30 = 20.
        assertEquals(listOf(10f, 50f, 100f, 20f), down.lastPiece!!.frame.list())
        assertEquals(20f, down.middleSize)
        // An unknown direction cuts no pieces.
        assertNull(TwoSliceTextures(region, 20f, 40f, "diagonal").firstPiece)
    }

    @Test
    fun yoStageTextureControllerLoadsAndReleasesSharedTextures() {
        val controller = YoStageTextureController(renderer)
        val group = controller.requestLoadTask()
        // A second request returns the same group while that group exists.
        assertSame(group, controller.requestLoadTask())
        assertTrue(run(group).isSuccess)
        assertEquals(16, controller.skyAtlasTask.atlas.getRegion("sun").frame.width.toInt())
        assertEquals("aircrafts", controller.aircraftsTask.spriteTree!!.tree.name)
        assertEquals(8, controller.starTextureTask.texture.width)
        // The group registers 9 textures in the manager.
        assertEquals(9, manager.registeredTextures.size)

        controller.dispose()
        idle()
        // Dispose followed by an idled looper unregisters every one of them.
        assertTrue(manager.registeredTextures.isEmpty())
        assertNull(controller.loadTask)
        // After dispose, a request builds a fresh group.
        assertNotSame(group, controller.requestLoadTask())
    }
}
