package app.download

import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.mp.http.HttpClientProvider
import rs.lib.mp.task.WorkerTask
import java.io.File

/** Downloads a url into a file in the given directory; the url is the task's key. */
open class DownloadTask(val url: String, val dir: File) : WorkerTask() {
    val key: Any
        get() = url

    val file: File
        get() = File(dir, url.substringAfterLast('/'))

    override fun doRun() {
        try {
            HttpClientProvider.getClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code()}")
                dir.mkdirs()
                file.outputStream().use { response.body()!!.byteStream().copyTo(it) }
            }
        } catch (e: java.io.IOException) {
            errorFinishThreadSafe(RsError("download", e.message ?: url))
        }
    }
}
