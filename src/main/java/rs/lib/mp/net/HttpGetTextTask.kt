package rs.lib.mp.net

import java.io.IOException
import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.mp.http.HttpClientProvider
import rs.lib.mp.locale.Translator
import rs.lib.mp.task.Task

/**
 * Loads the text at url with an HTTP GET on a worker thread; a network failure or a non-2xx
 * answer finishes the task with an error.
 */
class HttpGetTextTask(val url: String) : Task() {
    /** The body, once the task has succeeded. */
    var text: String? = null
        private set

    /** True when this load repeats one that failed. */
    var isRetry = false

    /** Names the requester in the error details. */
    var debugTag: String? = null

    /** Where the requesting task was made, for debugging. */
    var parentConstructionStack: String? = null

    init {
        // The name also becomes the worker thread's name in Task.doStart.
        name = "HttpGetTextTask, url=$url"
    }

    override fun doRun() {
        val request = Request.Builder().url(url).build()
        try {
            // execute() blocks, which is fine here because doRun runs on a worker thread; use
            // closes the response on every path.
            HttpClientProvider.getClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Off the task's thread this posts the error; it is queued before the done()
                    // posted after doRun, so the task fails and that done() has no effect.
                    errorFinish(RsError("loadError", Translator.translate("Error"), "HTTP ${response.code()}, url=$url, $debugTag"))
                    return
                }
                // A missing body leaves text null even on success.
                text = response.body()?.string()
            }
        } catch (e: IOException) {
            // Only IOException is turned into a task error; a null message shows as "null".
            errorFinish(RsError("loadError", Translator.translate("Error"), "${e.message}, url=$url, $debugTag"))
        }
    }
}
