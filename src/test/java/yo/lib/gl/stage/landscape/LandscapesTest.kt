/*
 * Robolectric tests that load landscapes onto one shared test stage and check what the stage then
 * holds. The landscapes come from the built-in catalog, a local folder, a zip file and a mock
 * server, and the test also scales and turns a mask. Pictures are built in memory as 40x30
 * bitmaps, so the manifest size, the texture index y * 40 + x and the expected scale of 20 all
 * agree. Each test selects a landscape through `select`, which lays the stage out before any size
 * is read. It then reads the land sprite's geometry or the alpha of texture pixels, and `tearDown`
 * disposes the stage after every test.
 */
package yo.lib.gl.stage.landscape

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.task.TestStage
import rs.lib.mp.task.isOpen
import rs.lib.mp.task.runTasks
import yo.app.landscape.catalog.NativeLandscapeView
import yo.app.landscape.catalog.airport.AirportLandscape
import yo.host.ui.landscape.removal.LandscapeDeleter
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.YoStageLandscapeSelectTask
import yo.lib.gl.stage.landscape.photo.LoadFileLandscapeTask
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import yo.lib.mp.model.server.YoServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.IntBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.microedition.khronos.egl.EGLConfig

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapesTest {
    /**
     * One stage per test instance. Rendering is not requested, so frames are drawn only where a
     * test calls the renderer itself.
     */
    private val stage = TestStage(requestRender = false)
    private val yostage = stage.yostage

    private val files = RuntimeEnvironment.getApplication().filesDir

    /**
     * Sets every pixel of a 40x30 ARGB bitmap from `fill` and compresses it at quality 100 in the
     * given format. The fixed size must stay in step with the manifest's width and height and with
     * the index used by `alpha`.
     */
    private fun picture(format: Bitmap.CompressFormat, fill: (x: Int, y: Int) -> Int): ByteArray {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        for (x in 0 until 40) for (y in 0 until 30) bitmap.setPixel(x, y, fill(x, y))
        return ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()
    }

    /**
     * A JPEG has no alpha channel, so every photo pixel decodes fully opaque, and any transparency
     * seen later comes from the mask.
     */
    private val photo = picture(Bitmap.CompressFormat.JPEG) { _, _ -> Color.rgb(40, 160, 60) }
    // The sky above row 10 is cut out
    private val mask = picture(Bitmap.CompressFormat.PNG) { _, y -> if (y < 10) Color.BLACK else Color.TRANSPARENT }
    /**
     * Width and height match `picture`, and `horizonLevel` 10 matches the row where the mask
     * switches from black to transparent.
     */
    private val manifest = "{\"name\": \"Mine\", \"formatVersion\": 2, \"width\": 40, \"height\": 30, \"horizonLevel\": 10}".toByteArray()

    /** Selects the landscape on the stage as the main screen does, and lays the stage out. */
    private fun select(id: String): LandscapeView {
        // `runTasks` returns only after the select task ends. `updateTransform` must follow it, or
        // the land's size and position are not yet laid out for the assertions.
        runTasks(YoStageLandscapeSelectTask(yostage, id))
        yostage.updateTransform()
        return yostage.landscape.getView()
    }

    /**
     * Throws ClassCastException if the id resolves to a view other than a photo landscape.
     */
    private fun photoLandscape(id: String) = select(id) as PhotoLandscapeView

    @Test
    fun catalogLandscapeShowsItsLandSizedByManifest() {
        // Registered at start (Host)
        assertEquals(7, LandscapeInfoCollection.get(SkyLandscape.ID.replace("sky", "ocean"))!!.getTrialDaysCounter())
        // `replace` swaps every "sky" in the catalog id, which builds the id of another landscape
        // in the same catalog.
        val view = select(SkyLandscape.ID.replace("sky", "airport")) as NativeLandscapeView
        assertTrue(view.landscape is AirportLandscape)
        // 960x960 scaled to the width of 800, standing on the bottom
        assertTrue(view.children.contains(view.land))
        assertEquals(800f, view.land.width * view.land.scaleX, 0.01f)
        // The 960-high land scaled by 800/960 is 800 high. To stand on the bottom of a 600-high
        // stage its top must sit at 600 - 800 = -200.
        assertEquals(600f - 800f, view.land.y, 0.01f)
    }

    /** A local landscape's folder [name] with the photo and its manifest. */
    private fun photoDir(name: String) = File(files, "landscapes/1/$name").apply {
        // `mkdirs` does nothing if the folder exists, and the writes replace any earlier files, so
        // a folder name can be reused.
        mkdirs()
        File(this, "photo.jpg").writeBytes(photo)
        File(this, "manifest.json").writeBytes(manifest)
    }

    /**
     * Reads the packed pixel at (x, y) from the photo texture's bitmap buffer and keeps its top
     * byte as alpha. It fails on `!!` once the texture or its bitmap has been released.
     */
    private fun alpha(view: PhotoLandscapeView, x: Int, y: Int) =
        (view.photoTask.texture!!.bitmap.buffer as IntBuffer).get(y * 40 + x) ushr 24

    @Test
    fun photoLandscapeFromPictureWithAndWithoutMask() {
        val dir = photoDir("mine")
        val plain = photoLandscape("file://" + dir.path)
        assertTrue(plain.children.contains(plain.land))
        // 40x30 covers 800x600
        assertEquals(20f, plain.land.scaleX, 0.01f)
        assertEquals(255, alpha(plain, 5, 5))

        // Added after the first load, so only the second selection can read the mask.
        File(dir, "mask.png").writeBytes(mask)
        // The trailing slash gives an id string that differs from the first selection's.
        val masked = photoLandscape("file://" + dir.path + "/")
        // Pixel (5, 5) lies where the mask is black, so the photo becomes transparent there. Pixel
        // (5, 20) lies where the mask is transparent, so the photo stays opaque.
        assertEquals(0, alpha(masked, 5, 5))
        assertEquals(255, alpha(masked, 5, 20))
    }

    @Test
    fun photoIsRenderedAgainOnANewGlContext() {
        val dir = photoDir("again")
        val view = photoLandscape("file://" + dir.path)
        // Drawn, the photo's bitmap goes; the GL context after a pause takes the renderer's reload
        stage.renderer.onDrawFrame(null)
        // Runs the main-looper work posted by the draw, after which the texture's bitmap is gone.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(view.photoTask.texture!!.bitmap)
        // A new surface with an empty config stands for the fresh GL context after a pause. The
        // size is then set before the renderer's reload task is taken.
        stage.renderer.onSurfaceCreated(stage.renderer.gl, object : EGLConfig() {})
        stage.renderer.onSurfaceChanged(stage.renderer.gl, 800, 600)
        runTasks(stage.renderer.textureManager.getReloadTask()!!)
        // The alpha can be read again only because the reload task has put a bitmap back into the
        // texture.
        assertEquals(255, alpha(view, 5, 5))
    }

    @Test
    fun zipLandscapeIsShownAndItsFileClosed() {
        // The zip sits beside the local folders under landscapes/1, and its parent folder is made
        // first.
        val zip = File(files, "landscapes/1/mine.zip").apply { parentFile!!.mkdirs() }
        // `use` closes the stream, which writes the zip's central directory before the landscape
        // is loaded.
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, bytes) in listOf("photo.jpg" to photo, "manifest.json" to manifest)) {
                out.putNextEntry(ZipEntry(name))
                out.write(bytes)
            }
        }
        val view = photoLandscape("file://" + zip.path)
        assertEquals(255, alpha(view, 5, 5))
        // The load must release its handle on the zip once the landscape is shown.
        assertFalse(isOpen(zip))
    }

    @Test
    fun serverLandscapeIsDownloadedThenShownAndRemoved() {
        val server = MockWebServer()
        // Serves landscape 77's two files by path and answers 404 to anything else.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/landscape/77/photo.jpg" -> MockResponse().setBody(Buffer().write(photo))
                "/landscape/77/manifest.json" -> MockResponse().setBody(Buffer().write(manifest))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Kept so the server address can be put back at the end of the test.
        val url = YoServer.url
        YoServer.url = server.url("/").toString()
        val view = photoLandscape("server/77")
        assertTrue(view.children.contains(view.land))
        val dir = File(files, "landscapes/2/77")
        // `list` gives no fixed order, so the names are sorted before comparing.
        assertEquals(listOf("manifest.json", "photo.jpg"), dir.list()!!.sorted())
        val deleter = LandscapeDeleter()
        // `delete` returns before the folder is gone, so the loop below polls for up to 5000 ms.
        assertTrue(deleter.delete(LandscapeViewItem("downloaded", "server/77")))
        val end = System.currentTimeMillis() + 5000
        while (dir.exists() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(dir.exists())
        server.shutdown()
        YoServer.url = url
    }

    @Test
    fun maskIsScaledToThePhotoAndTurned() {
        val dir = photoDir("small-mask")
        // The mask is shrunk to 20x15, half the photo's size, without filtering.
        val small = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(mask, 0, mask.size), 20, 15, false)
        File(dir, "mask.png").outputStream().use { small.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val info = runTasks(LandscapeManifestLoadTask("file://" + dir.path))[0].info!!
        val task = runTasks(LoadFileLandscapeTask(info.getDefaultView(), false, false))[0]
        // The loaded mask is scaled up to the photo's 40x30.
        assertEquals(listOf(40, 30), listOf(task.maskBitmap.width, task.maskBitmap.height))
        // Turning by 90 degrees swaps the sides, so 40x30 becomes 30x40.
        val turned = task.readMask(task.pictureBitmap, 90)!!
        assertEquals(listOf(30, 40), listOf(turned.width, turned.height))
    }

    @After
    fun tearDown() {
        stage.dispose()
    }
}
