package app.download

import java.io.File

/**
 * What a [DownloadTask] does around its download: whether the result is already cached (then
 * nothing is downloaded), what is done with the downloaded [zipFile], and the end of the task.
 */
open class DownloadClient {
    fun interface Factory {
        fun create(): DownloadClient
    }

    /**
     * lateinit: DownloadTask sets it on creation; reading it before then throws.
     */
    lateinit var downloadDir: File
    var altDir: File? = null
    var zipFile: File? = null

    open fun isCached(): Boolean = false

    /** Called on the task's thread once the file is downloaded. */
    open fun onDownloadTaskFinish() {}

    /**
     * An override that skips finish also skips deleting zipFile after a failure.
     */
    open fun onFinish(isSuccess: Boolean) = finish(isSuccess)

    /** Ends the download: a failed one leaves no partial file. */
    fun finish(isSuccess: Boolean) {
        // A null zipFile leaves nothing to delete.
        if (!isSuccess) zipFile?.delete()
    }
}
