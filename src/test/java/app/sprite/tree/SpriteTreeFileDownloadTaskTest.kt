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
    @Test
    fun downloadUnpacksCachesByVersionAndDropsOtherVersions() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for ((name, text) in listOf("t.png" to "png", "t.bin" to "bin")) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(Buffer().write(zip.toByteArray())))
        server.start()
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "trees").apply { mkdirs() }
        File(dir, "tree_1.png").writeText("old")
        File(dir, "tree_1.bin").writeText("old")
        val url = server.url("/sprite/tree_2.zip").toString()

        assertTrue(runTasks(SpriteTreeFileDownloadTask("tree", 2, url, dir))[0].isSuccess)
        assertEquals(listOf("tree_2.bin", "tree_2.png"), dir.list()!!.sorted())
        assertEquals("png", File(dir, "tree_2.png").readText())

        // The same version again is cached: nothing is downloaded.
        assertTrue(runTasks(SpriteTreeFileDownloadTask("tree", 2, url, dir))[0].isSuccess)
        assertEquals(1, server.requestCount)
        server.shutdown()
        assertFalse(runTasks(SpriteTreeFileDownloadTask("tree", 3, url, dir))[0].isSuccess)
        assertEquals(listOf("tree_2.bin", "tree_2.png"), dir.list()!!.sorted())
    }
}
