/*
 * Checks the shared bitmap loading of BitmapRequestLoadTask and BitmapManager on images written to
 * a temporary folder, on an asset and on a raw resource. Requests for the same key that run
 * together share one TextureBase, which is counted per request and released only after the last
 * releaseBitmap once the main looper has run. Pixels are read back from the texture buffer as R,
 * G, B, A to check decoding of PNG, JPEG and asset files. A missing file fails each request on its
 * own instead of reusing the finished failed task.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.os.Looper
import java.io.File
import java.nio.IntBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.task.Task
import yo.app.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapLoadTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Runs the main looper's queued work; releases and key removal are checked only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs all given tasks to completion and returns them in the same order.
     */
    private fun <T : Task> run(vararg tasks: T): List<T> = rs.lib.mp.task.runTasks(*tasks)

    private fun image(name: String, format: Bitmap.CompressFormat): String {
        // ARGB 0xFF0080FF is opaque with R 00, G 80 and B FF, so firstPixel of the decoded PNG is
        // 0x0080FFFF.
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF0080FF.toInt()) }
        val file = folder.newFile(name)
        file.outputStream().use { bitmap.compress(format, 100, it) }
        // Decoding once here sets up the native graphics' JNI class table on this thread before
        // loader threads decode in parallel (setting it up from two threads at once aborts the VM).
        android.graphics.BitmapFactory.decodeFile(file.path)
        return file.path
    }

    /** The first pixel in memory order R, G, B, A, as the texture holds it. */
    private fun firstPixel(texture: TextureBase): Int =
        Integer.reverseBytes((texture.buffer as IntBuffer).get(0))

    @Test
    fun requestsByPathAndResourceShareOneLoadAndRelease() {
        val context = RuntimeEnvironment.getApplication()
        val path = image("shared.png", Bitmap.CompressFormat.PNG)
        val resource = R.raw.sample_texture
        // Each pass checks one key: the file path, or the key BitmapManager derives for the raw
        // resource.
        for ((key, request) in listOf<Pair<String, () -> BitmapRequestLoadTask>>(
            path to { BitmapRequestLoadTask(path, "test") },
            BitmapManager.keyForResource(resource) to { BitmapRequestLoadTask(context, resource, "test") })) {
            // Two requests started together must end with one shared texture, one TextureBase key
            // and a use count of 2 in describeItems.
            val (first, second) = run(request(), request())
            assertTrue(first.isSuccess && second.isSuccess)
            val texture = first.bitmap!!
            assertSame(texture, second.bitmap)
            assertEquals(1, TextureBase.getKeys().count { it == key })
            assertTrue(BitmapManager.describeItems().contains("$key(2)"))

            // The texture is released only when the second of its two users lets go.
            first.releaseBitmap()
            idle()
            assertFalse(texture.isReleased)
            second.releaseBitmap()
            idle()
            assertTrue(texture.isReleased)
            assertFalse(BitmapManager.describeItems().contains(key))
            assertEquals(0, TextureBase.getKeys().count { it == key })
        }
    }

    @Test
    fun loadTaskDecodesAssetFileAndPngAndFailsCleanlyOnMissingFile() {
        val png = image("fast.png", Bitmap.CompressFormat.PNG)
        val jpg = image("photo.jpg", Bitmap.CompressFormat.JPEG)
        val (asset, file, fast) = run(BitmapRequestLoadTask("landscape/sky/star.png", "test"),
            BitmapRequestLoadTask(jpg, "test"), BitmapRequestLoadTask(png, "test"))
        val star = asset.bitmap!!
        // The star asset is 8 pixels wide; the pixel at index 3*8+3 (row 3, column 3) is opaque
        // white and pixel 0 is fully transparent.
        assertEquals(8, star.width)
        assertEquals(0xFFFFFFFF.toInt(), Integer.reverseBytes((star.buffer as IntBuffer).get(3 * 8 + 3)))
        assertEquals(0, firstPixel(star))
        val photo = firstPixel(file.bitmap!!)
        // JPEG is lossy, so only the width, a red value below 16 and full blue are checked, not
        // the exact colour.
        assertTrue(file.bitmap!!.width == 3 && photo ushr 24 < 16 && photo and 0xff == 0xff)
        assertEquals(0x0080FFFF, firstPixel(fast.bitmap!!))
        listOf(asset, file, fast).forEach { it.releaseBitmap() }

        // A failed load is dropped, so a later request for the same image loads again and fails
        // too instead of waiting for the finished task.
        for (missing in listOf(File(folder.root, "no.png").path, File(folder.root, "no.jpg").path)) {
            val failed = run(BitmapRequestLoadTask(missing, "test")).single()
            val again = run(BitmapRequestLoadTask(missing, "test")).single()
            assertTrue(failed.error != null && again.error != null)
            failed.releaseBitmap()
            again.releaseBitmap()
        }
        idle()
    }
}
