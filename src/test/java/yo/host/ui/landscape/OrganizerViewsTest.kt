package yo.host.ui.landscape

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.download.DownloadTask
import k.a.download.PendingTaskRegistry
import k.a.o.fragment.FragmentKt
import k.a.o.progress.ProgressBarKt
import lib.android.ui.CheckableItem
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.ui.landscape.card.HeaderViewHolder
import yo.host.ui.landscape.checkedlist.CheckedItemAdapter
import yo.host.ui.landscape.fileinfo.LandscapeInfoReader
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class OrganizerViewsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_display_name", "mime_type")).apply { addRow(uri.lastPathSegment!!.split('|')) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun checkedListKeepsOneItemChecked() {
        val items = listOf(CheckableItem("a", "Alpha"), CheckableItem("b", "Beta").apply { summary = "<b>second</b>" })
        val adapter = CheckedItemAdapter(context, 0, items)
        adapter.setCheckedPosition(1)
        adapter.setCheckedPosition(0)
        val parent = FrameLayout(context)
        val first = adapter.getView(0, null, parent)
        val second = adapter.getView(1, null, parent)
        assertTrue(first.requireViewById<RadioButton>(yo.app.R.id.radio).isChecked)
        assertFalse(second.requireViewById<RadioButton>(yo.app.R.id.radio).isChecked)
        assertEquals(View.GONE, first.requireViewById<TextView>(yo.app.R.id.summary).visibility)
        assertEquals("second", second.requireViewById<TextView>(yo.app.R.id.summary).text.toString())
        assertSame(items[1], second.tag)
    }

    @Test
    fun headerInflatesPortraitLayoutOnPhones() {
        val root = FrameLayout(context)
        var ready: View? = null
        val holder = HeaderViewHolder(root, object : HeaderViewHolder.HeaderBoundListener {
            override fun onHeaderViewReady(view: View) { ready = view }
        })
        holder.bind()
        holder.bind()
        assertEquals(1, root.childCount)
        assertEquals(LinearLayout.VERTICAL, (root.getChildAt(0) as LinearLayout).orientation)
        assertSame(root, ready)
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    fun headerInflatesLandscapeLayoutOnTabletsInLandscape() {
        val root = FrameLayout(context)
        HeaderViewHolder(root, null).bind()
        assertEquals(LinearLayout.HORIZONTAL, (root.getChildAt(0) as LinearLayout).orientation)
    }

    @Test
    fun importedFileIsRecognisedByNameOrMimeType() {
        Robolectric.setupContentProvider(FilesProvider::class.java, "test.files")
        fun read(name: String) = LandscapeInfoReader.getInfoSafe(context, Uri.parse("content://test.files/" + Uri.encode(name)))
        val archive = read("Park.YLA|application/octet-stream")!!
        assertTrue(archive.isLandscapeFile)
        assertFalse(archive.isImage)
        assertEquals("Park.YLA", archive.name)
        assertTrue(read("shot.bin|image/jpeg")!!.isImage)
        assertNull(read("notes.txt|text/plain"))
    }

    @Test
    fun fragmentRemovedByTagAndProgressBarTinted() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fm = activity.supportFragmentManager
        fm.beginTransaction().add(Fragment(), "card").commitNow()
        FragmentKt.removeFragmentWithTag(fm, "missing")
        FragmentKt.removeFragmentWithTag(fm, "card")
        fm.executePendingTransactions()
        assertNull(fm.findFragmentByTag("card"))

        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        ProgressBarKt.changeProgressColor(bar, android.R.color.holo_red_dark)
        val filter = PorterDuffColorFilter(activity.getColor(android.R.color.holo_red_dark), PorterDuff.Mode.SRC_IN)
        assertEquals(filter, bar.indeterminateDrawable.colorFilter)
        assertEquals(filter, (bar.progressDrawable as android.graphics.drawable.LayerDrawable).getDrawable(0).colorFilter)
    }

    @Test
    fun downloadIsPendingUntilItFinishes() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("zip"))
        server.enqueue(MockResponse().setResponseCode(404))
        val dir = Files.createTempDirectory("dl").toFile()
        val registry = PendingTaskRegistry.getInstance()
        val task = DownloadTask(server.url("/a/pack.zip").toString(), dir)
        task.onFinishCallback = rs.lib.mp.task.Task.FinishCallback { registry.onTaskFinished(task) }
        registry.onTaskStarted(task)
        task.start()
        assertSame(task, registry.findPendingTask(task.url))
        while (!task.isFinished) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        assertTrue(task.isSuccess)
        assertEquals("zip", File(dir, "pack.zip").readText())
        assertNull(registry.findPendingTask(task.url))

        val missing = DownloadTask(server.url("/b.zip").toString(), dir)
        missing.start()
        while (!missing.isFinished) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        assertFalse(missing.isSuccess)
        rs.lib.mp.http.HttpClientProvider.getClient().connectionPool().evictAll()
        server.shutdown()
    }
}
