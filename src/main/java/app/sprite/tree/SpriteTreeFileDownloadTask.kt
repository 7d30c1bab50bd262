/*
 * Downloads a sprite tree archive through a child DownloadTask and unpacks it into a png and bin
 * pair named fileName_version in the download directory. The client built by the task's factory
 * reports the pair as cached when it already exists in the download directory or in altDir.
 * Otherwise, once the download finishes, the client unzips the archive, deletes it, purges files
 * of other versions with the same prefix and calls done(). Any unzip failure logs the error,
 * deletes the archive and this version's outputs, and calls errorFinish. The final result is
 * passed on through onFinish to finish.
 */
package app.sprite.tree

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URISyntaxException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import app.download.DownloadClient
import app.download.DownloadTask
import rs.lib.AppLog
import rs.lib.mp.RsError
import rs.lib.mp.locale.Translator
import rs.lib.mp.task.CompositeTask

internal class SpriteTreeFileDownloadTask(
    private val fileName: String,
    private val version: Int,
    url: String,
    localDir: File,
) : CompositeTask() {


    private inner class SpriteTreeDownloadClient : DownloadClient() {
        private var unzipping = false

        /**
         * Deletes each file whose name starts with fileName and whose text between the separator
         * after the prefix and the last dot parses to a version other than the current one.
         * Example: with fileName hill and version 3, hill_2.png yields 2 and is deleted, while
         * hill_3.bin is kept. A name with no dot, or with a non-numeric part, is only logged.
         */
        private fun purgeOldVersions() {
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is purged.
            val files = downloadDir.listFiles() ?: return
            for (file in files) {
                val name = file.getName()
                AppLog.info("file: " + file.getName())
                if (name.indexOf(fileName) == 0) {
                    val versionPart = name.substring(fileName.length + 1)
                    val dotIndex = versionPart.lastIndexOf(".")
                    if (dotIndex == -1) {
                        AppLog.warn("Dot missing, name=$name")
                        continue
                    }
                    val versionText = versionPart.substring(0, dotIndex)
                    try {
                        val fileVersion = versionText.toInt()
                        if (version != fileVersion) {
                            AppLog.info("old version file detected, name=$name, purging...")
                            file.delete()
                        }
                    } catch (e: NumberFormatException) {
                        AppLog.warn("Unexpected versionIndex, name=$name, versionIndexString=$versionText")
                    }
                }
            }
        }

        private fun failWithError(reason: String, details: String) {
            AppLog.error("SpriteTreeServerLoadTask.unzipFiles(), $reason", "zipUrl=$zipFile, $details")
            unzipping = true
            // Deletes the archive and any output already written for this version, so a partial
            // unzip does not leave a pair that isCached would accept.
            try {
                checkNotNull(zipFile).delete()
                val file = File(downloadDir, "${fileName}_$version.bin")
                if (file.exists()) {
                    file.delete()
                }
                val file2 = File(downloadDir, "${fileName}_$version.png")
                if (file2.exists()) {
                    file2.delete()
                }
            } catch (e: URISyntaxException) {
                errorFinish(RsError("error", Translator.translate("Landscape load error") + " 2"))
                e.printStackTrace()
            }
            errorFinish(RsError("error", Translator.translate("Landscape load error")))
        }

        private fun completeTask() {
            done()
        }

        private fun onFilesReady() {
            purgeOldVersions()
            completeTask()
        }

        /**
         * Each entry is written as fileName_version plus the entry's own extension, so the name
         * inside the archive is dropped: entry landscape.png with fileName hill and version 3
         * becomes hill_3.png. The unzip ends through failWithError on any of these: an entry
         * without an extension, a second png or bin, an output file that already exists, or a
         * third entry.
         */
        private fun unzipFiles(zipFile: File?) {
            checkNotNull(zipFile)
            val zis: ZipInputStream
            try {
                zis = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
            } catch (e: FileNotFoundException) {
                failWithError("FileNotFoundException", "zipFile=$zipFile")
                return
            }
            var fileCount = 0
            var binSeen = false
            var pngSeen = false
            try {
                val buffer = ByteArray(8192)
                var entry: ZipEntry?
                while (true) {
                    entry = zis.nextEntry
                    if (entry == null) break
                    val inFileName = entry.name
                    // lastIndexOf takes the final extension, so a.b.png gives png.
                    var dotIndex = inFileName.lastIndexOf(".")
                    if (dotIndex == -1) {
                        failWithError("File extension not found", "inFileName=$inFileName")
                        return
                    }
                    val extension = inFileName.substring(dotIndex + 1)
                    if ("png" == extension) {
                        if (pngSeen) {
                            failWithError("png already seen", "")
                            return
                        }
                        pngSeen = true
                    }
                    if ("bin" == extension) {
                        if (binSeen) {
                            failWithError("bin already seen", "")
                            return
                        }
                        binSeen = true
                    }
                    val outFileName = "${fileName}_$version.$extension"
                    val outFile = File(downloadDir, outFileName)
                    if (outFile.exists()) {
                        failWithError("file already exists", "outFileName=$outFileName")
                        return
                    }
                    AppLog.info("inFileName=$inFileName, outFileName=$outFileName")
                    // The count rises before the output stream opens, so a third entry fails
                    // without creating its file.
                    fileCount++
                    if (fileCount > 2) {
                        failWithError("too many files", "outFileName=$outFileName")
                        return
                    }
                    val outputStream = FileOutputStream(outFile)
                    try {
                        while (true) {
                            // read returns -1 at the end of the current entry, so this loop copies
                            // one entry and the outer loop moves on to the next.
                            val count = zis.read(buffer)
                            if (count == -1) {
                                break
                            }
                            outputStream.write(buffer, 0, count)
                        }
                    } finally {
                        // Closing in finally keeps the output file from staying open when a read
                        // throws; the IOException then reaches the outer catch.
                        outputStream.close()
                    }
                }
            } catch (e: FileNotFoundException) {
                failWithError("FileNotFoundException2", "zipFile=$zipFile")
                return
            } catch (e: IOException) {
                failWithError("ioException", ("\n     e...\n     " + rs.lib.mp.Log2.stackTraceString(e) + "\n     ").trimIndent())
                return
            } finally {
                try {
                    zis.close()
                } catch (e: IOException) {
                    failWithError("zis.close()", ("\n     e...\n     " + rs.lib.mp.Log2.stackTraceString(e) + "\n     ").trimIndent())
                }
            }
            // An archive with no entries fails here. One with entries but without both a png and a
            // bin passes this test, and check() then throws IllegalStateException.
            if (fileCount == 0) {
                failWithError("No files found", "")
                return
            }
            val binFile = File(downloadDir, "${fileName}_$version.bin")
            check(binFile.exists()) { "onFilesReady(), binFile missing, file=$binFile" }
            val pngFile = File(downloadDir, "${fileName}_$version.png")
            check(pngFile.exists()) { "onFilesReady(), pngFile missing, file=$pngFile" }
            // The archive is removed only after both outputs are confirmed.
            zipFile.delete()
            onFilesReady()
        }

        /**
         * Prefers the pair in downloadDir. If altDir is set, both files must exist there instead,
         * so a bin in one directory and a png in the other does not count as cached.
         */
        override fun isCached(): Boolean {
            val binFileName = "${fileName}_$version.bin"
            val pngFileName = "${fileName}_$version.png"
            var binFile = File(downloadDir, binFileName)
            var pngFile = File(downloadDir, pngFileName)
            if (binFile.exists() && pngFile.exists()) {
                return true
            }
            if (altDir != null) {
                binFile = File(altDir, binFileName)
                pngFile = File(altDir, pngFileName)
            }
            return binFile.exists() && pngFile.exists()
        }

        /**
         * The unzip runs synchronously on the thread that delivers this callback.
         */
        override fun onDownloadTaskFinish() {
            AppLog.info("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $zipFile")
            unzipFiles(zipFile)
        }

        override fun onFinish(isSuccess: Boolean) {
            if (unzipping) {
                unzipping = false
            }
            finish(isSuccess)
        }
    }

    /**
     * Each create() call builds a new inner client, which reads fileName and version from this
     * task.
     */
    val downloadClient: DownloadTask = DownloadTask(url, localDir, object : DownloadClient.Factory {
        override fun create(): DownloadClient = SpriteTreeDownloadClient()
    })

    init {
        downloadClient.setName("SpriteTreeFileDownloadClientTask()")
        // Registers the download as a child of this composite.
        add(downloadClient)
    }
}
