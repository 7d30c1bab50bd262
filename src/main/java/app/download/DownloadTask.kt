package app.download

import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.mp.http.HttpClientProvider
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WorkerTask
import java.io.File

/**
 * Downloads a url into a file in the given directory; the url is the task's key. A [DownloadClient]
 * from the factory skips the download when it has the result cached, and takes the file when it
 * is downloaded.
 */
open class DownloadTask @JvmOverloads constructor(val url: String, val dir: File, factory: DownloadClient.Factory? = null) : WorkerTask() {
    private val client = factory?.create()?.also {
        it.downloadDir = dir
        // Same path as the task's file: the url part after the last '/', e.g. .../a/b.zip gives
        // b.zip.
        it.zipFile = File(dir, url.substringAfterLast('/'))
    }
    private var downloaded = false

    val key: Any
        get() = url

    val file: File
        get() = File(dir, url.substringAfterLast('/'))

    override fun doRun() {
        // A cached result skips the download; downloaded stays false, so onDownloadTaskFinish is
        // not called.
        if (client?.isCached() == true) return
        try {
            HttpClientProvider.getClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code()}")
                // The directory may not exist yet, so it is made before writing.
                dir.mkdirs()
                file.outputStream().use { response.body()!!.byteStream().copyTo(it) }
                // Set only after the whole body has been copied.
                downloaded = true
            }
        } catch (e: java.io.IOException) {
            // Any IO failure, including a non-2xx status, ends the task with an error.
            errorFinishThreadSafe(RsError("download", e.message ?: url))
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Without a factory there is no client and nothing more to do.
        val client = client ?: return
        if (downloaded && isSuccess) client.onDownloadTaskFinish()
        client.onFinish(isSuccess)
    }
}
