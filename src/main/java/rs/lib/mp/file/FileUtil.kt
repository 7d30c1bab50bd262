package rs.lib.mp.file

import java.io.File

/**
 * File helpers.
 */
object FileUtil {
    /** Deletes a file or a whole folder; false if anything is left. */
    @JvmStatic fun delete(file: File): Boolean = file.deleteRecursively()
}
