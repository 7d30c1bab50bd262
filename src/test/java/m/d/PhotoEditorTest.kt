/*
 * Runs the photo editor's crop step and its two loaders under Robolectric against small in-memory
 * bitmaps and a temporary landscape folder. EditorActivity hosts the crop fragment and hands it
 * one fixed PhotoData. The landscape helper builds a LandscapeInfo whose manifest holds one view,
 * and the tests read horizonLevel from that default view. HorizonLevelLoader and
 * PhotoAndMaskLoader are called through loadInBackground on the test thread, so each result can be
 * checked as soon as the call returns.
 */
package m.d

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import m.d.crop.CropFragmentLite
import m.d.editor.PhotoMaskContract
import m.d.loader.HorizonLevelLoader
import m.d.loader.PhotoAndMaskLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.gl.stage.landscape.LandscapeViewManifest
import yo.skyeraser.core.PhotoCore
import yo.skyeraser.core.PhotoData
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PhotoEditorTest {
    /**
     * Hosts the editor fragments as their PhotoMaskContract, backed by one PhotoData whose photo
     * is an 8x6 bitmap, so the crop preview can be compared to that exact instance.
     */
    class EditorActivity : FragmentActivity(), PhotoMaskContract {
        val data = PhotoData(landscape()).apply { photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888) }

        /**
         * Ignores mode and flipped and calls back at once with the same data, so the edit finishes
         * before applyEdit returns.
         */
        override fun applyEdit(mode: Int, flipped: Boolean, callback: PhotoMaskContract.PhotoCallback) = callback.onPhotoData(data)
        override fun getCore() = PhotoCore(this)
        override fun getPhotoData() = data
        override fun setCoreListener(callback: PhotoCore.Listener) {}
    }

    companion object {
        /**
         * One view is added to the manifest so that defaultView exists; localPath stays null
         * unless a folder is passed, which is enough for loaders that only work on bitmaps.
         */
        fun landscape(dir: String? = null) = LandscapeInfo("file://test").apply {
            localPath = dir
            manifest = LandscapeManifest().also { it.views.add(LandscapeViewManifest(it)) }
        }
    }

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The !! holds because every PhotoData in these tests is built from landscape(), which always
     * sets a manifest.
     */
    private fun view(data: PhotoData) = data.landscapeInfo.manifest!!.defaultView

    @Test
    fun cropStepShowsPhotoAndLeavesOnDone() {
        val activity = Robolectric.buildActivity(EditorActivity::class.java).setup().get()
        val fm = activity.supportFragmentManager
        // The back stack entry is what Done pops, and the test expects the tag to be gone
        // afterwards.
        fm.beginTransaction().add(android.R.id.content, CropFragmentLite(), "crop").addToBackStack(null).commit()
        // commit only schedules the transaction, so it is run here before the view is looked up.
        fm.executePendingTransactions()
        val root = fm.findFragmentByTag("crop")!!.requireView()
        val preview = root.findViewById<ImageView>(yo.app.R.id.preview)!!
        assertSame(activity.data.photo, (preview.drawable as android.graphics.drawable.BitmapDrawable).bitmap)
        root.findViewById<android.view.View>(yo.app.R.id.done)!!.performClick()
        fm.executePendingTransactions()
        assertNull(fm.findFragmentByTag("crop"))
    }

    @Test
    fun horizonLevelFromLowestSkyPixelOrHalfPhoto() {
        val mask = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // Rows 0 to 9 are white in every column, and in column 20 they run down to row 12, so the
        // lowest sky pixel is in row 12 and scale 2 makes the expected level 24.
        for (x in 0 until 40) for (y in 0..(if (x == 20) 12 else 9)) mask.setPixel(x, y, Color.WHITE)
        val data = PhotoData(landscape()).apply { this.mask = mask; scale = 2f }
        HorizonLevelLoader(context).apply { setPhotoData(data) }.loadInBackground()
        assertEquals(24, view(data).horizonLevel)

        // With no mask the level falls back to half the photo height: 31 rows give 15 after
        // integer division, and scale 2 makes 30.
        val noMask = PhotoData(landscape()).apply { photo = Bitmap.createBitmap(10, 31, Bitmap.Config.ARGB_8888); scale = 2f }
        HorizonLevelLoader(context).apply { setPhotoData(noMask) }.loadInBackground()
        assertEquals(30, view(noMask).horizonLevel)
    }

    @Test
    fun photoReloadedWithKeptMaskOrBackupMask() {
        val dir = Files.createTempDirectory("land").toFile()
        // The loader reads photo.jpg from the landscape's localPath, so a 16x12 JPEG is written
        // into the temporary folder.
        File(dir, "photo.jpg").outputStream().use { Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val mask = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)
        // A mask already on the PhotoData comes back as the same object, while the photo is
        // decoded from disk.
        val kept = PhotoAndMaskLoader(context).apply { setPhotoData(PhotoData(landscape(dir.path)).apply { this.mask = mask }) }.loadInBackground()!!
        assertEquals(16, kept.photo.width)
        assertSame(mask, kept.mask)

        // With hasBackup set and a mask required, the mask is read from backup/mask.png under
        // filesDir, which is why its 12-row height is checked.
        val backupDir = File(context.filesDir, "backup").apply { mkdirs() }
        File(backupDir, "mask.png").outputStream().use { mask.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val restored = PhotoAndMaskLoader(context).apply {
            setPhotoData(PhotoData(landscape(dir.path)).apply { hasBackup = true })
            setRequireMask(true)
        }.loadInBackground()!!
        assertEquals(12, restored.mask.height)

        // A required mask that is neither set nor backed up gives null, and so does a folder with
        // no photo in it.
        val missing = PhotoAndMaskLoader(context).apply { setPhotoData(PhotoData(landscape(dir.path))); setRequireMask(true) }
        assertNull(missing.loadInBackground())
        assertNull(PhotoAndMaskLoader(context).apply { setPhotoData(PhotoData(landscape(dir.path + "/none"))) }.loadInBackground())
    }
}
