/*
 * Saves a JSON object to a file as an asynchronous Task. doStart serialises the JSON, then runs
 * SaveRunnable on the given executor or, without one, on a new counted thread. The runnable writes
 * to a .newFile sibling, moves any existing file to .oldFile, renames the new file into place and
 * deletes the backup. saveFinish posts the outcome back to the task's thread controller, which
 * ends the task with done or errorFinish.
 */
package k.a.io

import rs.lib.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor
import org.json.JSONObject
import rs.lib.mp.Log2
import rs.lib.mp.RsError
import rs.lib.mp.locale.Translator
import rs.lib.mp.task.Task

class JsonDiskSaveTask(val path: String, private var json: JSONObject) : Task() {
    var executor: Executor? = null

    init {
        name = "JsonDiskSaveTask, path=" + this.path
    }

    private fun onSaveFinish(e: RsError?) {
        // The running-thread count is decremented only when no executor was set, matching the
        // increment doStart makes in that case.
        if (this.executor == null) {
            AppLog.runningThreadCount--
        }
        if (e != null) {
            errorFinish(e)
        } else {
            done()
        }
    }

    private fun saveFinish(e: RsError?) {
        // The result is posted rather than finished directly, so done or errorFinish runs on the
        // task's controller thread and not on the writer thread.
        getThreadController().post(object : rs.lib.mp.Task {
            override fun run() {
                onSaveFinish(e)
            }
        })
    }

    protected override fun doStart() {
        // The JSON is serialised on the starting thread, so the writer thread only ever sees a
        // fixed string.
        val s = json.toString()
        val saveRunnable = SaveRunnable(path, s)
        val exec = executor
        if (exec != null) {
            exec.execute(saveRunnable)
            return
        }
        AppLog.totalThreadCount++
        AppLog.runningThreadCount++
        try {
            Thread(saveRunnable).start()
        } catch (e: OutOfMemoryError) {
            throw RuntimeException("""
    Looks like too many download threads, running=${AppLog.runningThreadCount}, total=${AppLog.totalThreadCount}
    caused by ${Log2.getStackTraceString(e)}
    """.trimIndent())
        }
    }

    private inner class SaveRunnable(private val filePath: String, private val jsonString: String) : Runnable {
        override fun run() {
            var stream: FileOutputStream? = null
            var error: RsError? = null

            try {
                // Writing to a separate .newFile first means a failed write leaves the current
                // file untouched.
                val newFile = File("$filePath.newFile")
                if (newFile.exists()) {
                    newFile.delete()
                }
                stream = FileOutputStream(newFile)
                stream.write(jsonString.toByteArray())
                stream.flush()
                stream.close()
                val targetFile = File(filePath)
                var backupFile: File? = null
                // A backup is made only when the target already exists. On a first save,
                // backupFile stays null, so no restore or cleanup happens.
                if (targetFile.exists()) {
                    backupFile = File("$filePath.oldFile")
                    if (backupFile.exists()) {
                        if (!backupFile.delete()) {
                            val error = RsError("error", "Problem removing old backup file " + backupFile.absolutePath)
                            saveFinish(error)
                            return
                        }
                    }

                    if (!targetFile.renameTo(backupFile)) {
                        val error = RsError("error", "Problem creating backup file " + backupFile.absolutePath)
                        saveFinish(error)
                        return
                    }
                }

                val finalFile = File(filePath)
                // If the final rename fails, the backup is renamed back to the target path. A
                // failed restore throws instead of reporting an error.
                if (!newFile.renameTo(finalFile)) {
                    if (backupFile != null) {
                        if (!backupFile.renameTo(finalFile)) {
                            throw RuntimeException("Problem restoring from old file " + backupFile.absolutePath)
                        }
                    }
                    val error = RsError("error", "Problem renaming new file " + newFile.absolutePath)
                    saveFinish(error)
                    return
                }

                // The backup is deleted only after the new file is in place.
                if (backupFile != null) {
                    backupFile.delete()
                }
            } catch (ioe: IOException) {
                // An IOException becomes the RsError that reaches saveFinish below; every
                // early-return path has already called saveFinish itself.
                error = RsError("error", Translator.get("Error"), ioe.message)
                AppLog.error("Failed saving dom, path: $filePath, e...\n$ioe")
            } finally {
                try {
                    stream?.close()
                } catch (ioe: IOException) {
                    // ignore
                }
            }
            saveFinish(error)
        }
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
