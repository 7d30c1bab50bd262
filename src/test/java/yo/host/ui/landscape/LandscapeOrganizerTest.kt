/*
 * Exercises LandscapeOrganizerActivity opened from MainActivity's menu: listing its sources,
 * importing a picked zip through a test content provider, opening cards with covers, selecting and
 * removing landscapes. The top-level helpers ownLandscape and openOrganizer are public, so other
 * tests in the package can build an own landscape on disk and open the organizer the same way.
 * Rows are found by their text, which is a category name or a landscape id, so the tests fail with
 * NoSuchElementException when an expected row is missing. The server-backed test loads the
 * showcase through startShowcaseServer before MainActivity starts.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.task.waitFor
import yo.activity.MainActivity
import yo.app.R
import yo.host.Host
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.mp.model.location.LocationInfo
import yo.skyeraser.core.PhotoLandscapeHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Resolved against the working directory of the test run; this one photo is both copied into own
 * landscapes and zipped for imports.
 */
private val photo = File("stubs/server/data/landscape/1001/photo.jpg")

/** An own landscape as the photo editor leaves it (photo, manifest with no blur) in My's folder. */
fun ownLandscape(): File {
    // A new folder named by nanoTime under getStoragePath(1), so each call makes its own landscape
    // even when tests share storage.
    val dir = File(PhotoLandscapeHelper(RuntimeEnvironment.getApplication()).getStoragePath(1), System.nanoTime().toString())
    dir.mkdirs()
    photo.copyTo(File(dir, "photo.jpg"))
    // The manifest is written by LandscapeManifest itself, with type "picture" and a blur radius
    // of 0.
    File(dir, "manifest.json").outputStream().use { LandscapeManifest().apply { type = "picture"; defaultView.blurRadius = 0f }.saveJson(it) }
    return dir
}

/** The organizer, opened from the main menu. */
fun openOrganizer(main: Activity): LandscapeOrganizerActivity {
    // Clicking the menu item only records the start intent, and the organizer is built from that
    // intent here.
    shadowOf(main).clickMenuItem(R.id.menu_organizer)
    return Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerTest {
    private fun rows(organizer: Activity): List<TextView> {
        val list = organizer.requireViewById<ViewGroup>(R.id.list)
        // Each list child is cast to TextView; a child of another type would throw
        // ClassCastException.
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    private fun row(organizer: Activity, text: String) = rows(organizer).first { it.text.toString() == text }

    /** The user picks a landscape file (a zip with its photo) to import; it joins Recent. */
    private fun import(organizer: Activity, name: String): Uri {
        // The provider answers under the authority test.files, and its query splits the last path
        // segment at '|' into display name and MIME type.
        Robolectric.setupContentProvider(OrganizerViewsTest.FilesProvider::class.java, "test.files")
        // Uri.encode keeps "name|type" a single path segment, for example Park.yla with a binary
        // MIME type.
        val file = Uri.parse("content://test.files/" + Uri.encode("$name|application/octet-stream"))
        // One entry, photo.jpg; use closes the ZipOutputStream so the archive is complete before
        // toByteArray reads it.
        val zip = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry("photo.jpg")); it.write(photo.readBytes()) } }
        // Each open of this uri gets a fresh stream over the same zip bytes.
        shadowOf(organizer.contentResolver).registerInputStreamSupplier(file) { zip.toByteArray().inputStream() }
        shadowOf(organizer).clickMenuItem(R.id.import_landscape)
        // The menu item starts a picker for a result, and that result is faked here with the file
        // uri as its data.
        val pick = shadowOf(organizer).nextStartedActivityForResult
        shadowOf(organizer).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file))
        // The import runs asynchronously; it is done once a row shows the uri itself.
        waitFor { rows(organizer).any { it.text == file.toString() } }
        return file
    }

    @Test
    fun ownAndImportedLandscapesShowTheirPhotoAsCover() {
        val own = "file://" + ownLandscape().path
        val organizer = openOrganizer(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val imported = import(organizer, "Cove.yla").toString()
        for (id in listOf(own, imported)) {
            row(organizer, id).performClick()
            val cover = organizer.requireViewById<ImageView>(R.id.cover)
            // Covers load asynchronously, and each card must end up with a drawable.
            waitFor { cover.drawable != null }
        }
    }

    @Test
    fun ownAndImportedLandscapesAreRemovedWithTheirFiles() {
        val dir = ownLandscape()
        val organizer = openOrganizer(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val ids = listOf("file://" + dir.path, import(organizer, "Bay.yla").toString())
        for (id in ids) {
            row(organizer, id).performLongClick()
            // The long click opens a confirmation dialog, and its positive button confirms the
            // removal.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { rows(organizer).none { it.text == id } }
        }
        // Removal deletes the own landscape's folder from disk.
        assertFalse(dir.exists())
        // the stored sources, read again as on a restart, hold neither
        assertTrue(LandscapeHostSettings().getIds(LandscapeHostSettings.LandscapeSourceType.IMPORTED).none { it in ids })
    }

    @Test
    fun organizerFromTheMainMenuListsEverySourceImportsAFileAndChoosesAFreeLandscape() {
        // Started first, so the showcase groups are already in the repository when the organizer
        // lists them.
        val server = startShowcaseServer()
        val locations = Host.geti().getModel().getLocationManager()
        // The home location is committed so that choosing a landscape below shows on
        // home.getLandscapeId().
        val home = LocationInfo("home", 48.85, 2.35, 1f, "FR")
        locations.applyLocation(home)
        locations.commit()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val organizer = openOrganizer(main)
        // Seas is a server group, so waiting for it waits for the server categories.
        waitFor { rows(organizer).any { it.text == "Seas" } }
        val texts = rows(organizer).map { it.text.toString() }
        val expected = listOf("My landscapes", "Recent", "Landscapes", "Village", "Station (Premium)", "Hills", "server/h1", "Ad",
            "Seas", "server/s1", "server/s2 (Premium)", "server/s3", "Ad", "Towns")
        // Only the listed texts are kept, in list order, so this fixes relative order: local
        // sources, built-in categories, then server groups, with an Ad row after Hills and after
        // Seas but not after Towns.
        assertEquals(expected, texts.filter { it in expected })

        // a landscape file the user picks joins Recent
        val file = import(organizer, "Park.yla")
        val after = rows(organizer).map { it.text.toString() }
        // The imported file's row comes directly after the Recent header.
        assertEquals(after.indexOf("Recent") + 1, after.indexOf(file.toString()))

        // a landscape opens its card with its cover (and photo author); a premium one stays locked, a free one goes home
        val card = { text: String, author: String ->
            row(organizer, text).performClick()
            val cover = organizer.requireViewById<ImageView>(R.id.cover)
            waitFor { cover.drawable != null && organizer.requireViewById<TextView>(R.id.author).text.toString() == author }
            organizer.requireViewById<View>(R.id.select).performClick()
        }
        // The premium landscape has no author, and its select neither sets home's landscape nor
        // finishes the organizer.
        card("Station (Premium)", "")
        assertNull(home.getLandscapeId())
        assertFalse(organizer.isFinishing)
        // The author comes from the server's manifest; selecting this free landscape sets it on
        // home and finishes with its id as the result.
        card("server/s3", "Ann Lee")
        assertEquals("server/s3", home.getLandscapeId())
        assertTrue(organizer.isFinishing)
        assertEquals("server/s3", shadowOf(organizer).resultIntent.getStringExtra(LandscapeOrganizerActivity.EXTRA_LANDSCAPE_ID))
        server.shutdown()
    }
}
