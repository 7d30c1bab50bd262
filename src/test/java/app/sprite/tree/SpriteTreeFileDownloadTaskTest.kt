/*
 * Checks SpriteTreeFileDownloadTask against a mock server that returns one zip. The task unpacks a
 * png and a bin into files named by tree and version. It skips the download when that version is
 * already there and removes the files of version 1. A zip with any other entry fails and leaves
 * the folder empty.
 */
package app.sprite.tree

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.task.runTasks

@RunWith(RobolectricTestRunner::class)
class SpriteTreeFileDownloadTaskTest {
    /** A server that answers with a zip of the given entries. */
    private fun serve(vararg entries: String): MockWebServer {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for (name in entries) {
                out.putNextEntry(ZipEntry(name))
                // Each entry's content is its extension, so "t.png" holds "png". The files are
                // stored as tree_<version>.<extension> whatever the entry names are.
                out.write(name.substringAfter('.').toByteArray())
            }
        }
        val server = MockWebServer()
        // Only one response is queued, matching the single download each test expects.
        server.enqueue(MockResponse().setBody(Buffer().write(zip.toByteArray())))
        server.start()
        return server
    }

    @Test
    fun downloadUnpacksCachesByVersionAndDropsOtherVersions() {
        val server = serve("t.png", "t.bin")
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "trees").apply { mkdirs() }
        // Version 1 files that the version 2 download must remove.
        File(dir, "tree_1.png").writeText("old")
        File(dir, "tree_1.bin").writeText("old")
        val url = server.url("/sprite/tree_2.zip").toString()

        assertTrue(runTasks(SpriteTreeFileDownloadTask("tree", 2, url, dir))[0].isSuccess)
        assertEquals(listOf("tree_2.bin", "tree_2.png"), dir.list()!!.sorted())
        // The png entry's bytes landed in tree_2.png.
        assertEquals("png", File(dir, "tree_2.png").readText())

        // The same version again is cached: nothing is downloaded.
        assertTrue(runTasks(SpriteTreeFileDownloadTask("tree", 2, url, dir))[0].isSuccess)
        assertEquals(1, server.requestCount)
        // With the server down, version 3 can't be downloaded, and its failure leaves the version
        // 2 files untouched.
        server.shutdown()
        assertFalse(runTasks(SpriteTreeFileDownloadTask("tree", 3, url, dir))[0].isSuccess)
        assertEquals(listOf("tree_2.bin", "tree_2.png"), dir.list()!!.sorted())
    }

    @Test
    fun archiveWithAThirdFileFailsAndLeavesNoFile() {
        val server = serve("t.png", "t.bin", "t.txt")
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "third").apply { mkdirs() }
        assertFalse(runTasks(SpriteTreeFileDownloadTask("tree", 1, server.url("/tree_1.zip").toString(), dir))[0].isSuccess)
        // Nothing from the failed archive is kept, not even its png and bin.
        assertEquals(emptyList<String>(), dir.list()!!.toList())
        server.shutdown()
    }
}
