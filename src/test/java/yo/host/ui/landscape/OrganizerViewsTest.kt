/*
 * Tests organizer pieces outside the activity: HeaderViewHolder inflating into a given root
 * according to screen configuration, and LandscapeInfoReader classifying a content uri.
 * FilesProvider answers a query for any uri from its last path segment, so a test chooses a file's
 * display name and MIME type through the uri alone; LandscapeOrganizerTest registers it too.
 */
package yo.host.ui.landscape

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.host.ui.landscape.card.HeaderViewHolder
import yo.host.ui.landscape.fileinfo.LandscapeInfoReader

@RunWith(RobolectricTestRunner::class)
class OrganizerViewsTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_display_name", "mime_type")).apply { addRow(uri.lastPathSegment!!.split('|')) }
        // Every other operation does nothing.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun headerInflatesPortraitLayoutOnPhones() {
        val root = FrameLayout(context)
        var ready: View? = null
        val holder = HeaderViewHolder(root, object : HeaderViewHolder.HeaderBoundListener {
            override fun onHeaderViewReady(view: View) { ready = view }
        })
        // Bound twice: the second bind must not inflate again, so the root keeps a single child.
        holder.bind()
        holder.bind()
        assertEquals(1, root.childCount)
        assertEquals(LinearLayout.VERTICAL, (root.getChildAt(0) as LinearLayout).orientation)
        // The listener is handed the root the header was inflated into.
        assertSame(root, ready)
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    fun headerInflatesLandscapeLayoutOnTabletsInLandscape() {
        val root = FrameLayout(context)
        // A null listener is accepted.
        HeaderViewHolder(root, null).bind()
        // With the sw600dp-land qualifiers the header's top layout is horizontal rather than
        // vertical.
        assertEquals(LinearLayout.HORIZONTAL, (root.getChildAt(0) as LinearLayout).orientation)
    }

    @Test
    fun importedFileIsRecognisedByNameOrMimeType() {
        Robolectric.setupContentProvider(FilesProvider::class.java, "test.files")
        // Uri.encode keeps "name|type" as one segment, which FilesProvider splits back.
        fun read(name: String) = LandscapeInfoReader.getInfoSafe(context, Uri.parse("content://test.files/" + Uri.encode(name)))
        // The upper-case ".YLA" extension is still recognised as a landscape file, with the type
        // application/octet-stream.
        val archive = read("Park.YLA|application/octet-stream")!!
        assertTrue(archive.isLandscapeFile)
        assertFalse(archive.isImage)
        assertEquals("Park.YLA", archive.name)
        // The image type makes the file an image although its name ends in .bin.
        assertTrue(read("shot.bin|image/jpeg")!!.isImage)
        // Neither a landscape extension nor an image type, so no info is returned.
        assertNull(read("notes.txt|text/plain"))
    }
}
