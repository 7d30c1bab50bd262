/*
 * Checks JsonDiskSaveTask and JsonDownloadTask, each run to completion through runTasks. The save
 * test checks that the file is replaced, that no helper files are left, that a backup path which
 * cannot be removed stops the save before the file changes, and that a missing folder fails. The
 * download test uses MockWebServer to check parsing and source text, the two shapes of failure
 * body, a malformed body and an HTTP 500 status.
 */
package rs.lib.mp.json

import android.os.Looper
import java.io.File
import k.a.io.JsonDiskSaveTask
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task

@RunWith(RobolectricTestRunner::class)
class JsonTasksTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Runs one task to completion and returns it.
     */
    private fun <T : Task> run(task: T): T = rs.lib.mp.task.runTasks(task)[0]

    @Test
    fun diskSaveReplacesFileAtomically() {
        val file = folder.newFile("a.json")
        file.writeText("old")
        assertTrue(run(JsonDiskSaveTask(file.path, JSONObject().put("a", 1))).isSuccess)
        assertEquals("{\"a\":1}", file.readText())
        // Only a.json remains, so the .newFile and .oldFile used while saving are gone.
        assertEquals(listOf("a.json"), folder.root.list()!!.toList())

        // A backup that cannot be removed stops the save before the target is touched.
        File(file.path + ".oldFile", "x").apply { parentFile!!.mkdir(); writeText("") }
        val blocked = run(JsonDiskSaveTask(file.path, JSONObject().put("a", 2)))
        assertTrue(blocked.error!!.message!!.startsWith("Problem removing old backup file"))
        assertEquals("{\"a\":1}", file.readText())

        val missing = run(JsonDiskSaveTask(File(folder.root, "no/b.json").path, JSONObject()))
        assertEquals("Error", missing.error!!.message)
        // The missing parent folder makes writing the .newFile fail, which is named in the
        // details.
        assertTrue(missing.error!!.details!!.contains("b.json.newFile"))
    }

    @Test
    fun downloadParsesJsonAndReportsFailureBodies() {
        val server = MockWebServer()
        server.start()
        try {
            server.enqueue(MockResponse().setBody("{\"a\":[1,2],\"b\":\"x\"}"))
            val ok = run(JsonDownloadTask(server.url("/ok").toString(), true))
            assertTrue(ok.isSuccess)
            assertEquals(JsonPrimitive(2), JsonUtil.getArray(ok.jsonObject, "a")!![1])
            assertEquals("{\"a\":[1,2],\"b\":\"x\"}", ok.sourceText)
            assertEquals("/ok", server.takeRequest().path)

            // Both failure shapes must give "Update error", with details from the error string or
            // the error object's $t field.
            val bodies = listOf(
                "{\"result\":\"failure\",\"error\":\"Bad key\"}" to "Bad key",
                "{\"error\":{\"\$t\":\"Quota\"}}" to "Quota"
            )
            for ((body, details) in bodies) {
                server.enqueue(MockResponse().setBody(body))
                val task = run(JsonDownloadTask(server.url("/f").toString()))
                assertFalse(task.isSuccess)
                assertEquals("Update error", task.error!!.message)
                assertEquals(details, task.error!!.details)
                assertNull(task.json)
            }

            // A body that is not valid JSON fails with id loadError.
            server.enqueue(MockResponse().setBody("[1, {"))
            assertEquals("loadError", run(JsonDownloadTask(server.url("/bad").toString())).error!!.id)
            server.enqueue(MockResponse().setResponseCode(500))
            val failed = run(JsonDownloadTask(server.url("/500").toString()))
            assertTrue(failed.error!!.details!!.startsWith("HTTP 500"))
        } finally {
            // Runs in finally so a failed assertion does not leave the server running.
            server.shutdown()
        }
    }
}
