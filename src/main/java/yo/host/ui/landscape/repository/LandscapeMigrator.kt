package yo.host.ui.landscape.repository

import android.content.Context
import rs.lib.mp.ContextHolder
import yo.skyeraser.core.PhotoLandscapeHelper
import java.io.File

/**
 * Moves the user's landscapes from the old folder (files/landscape) into the numbered storage 1,
 * keeping the map of old to new "file://" ids so references can follow.
 */
class LandscapeMigrator {
    private val migratedIdMap = HashMap<String, String>()

    private fun oldDir(context: Context) = File(context.filesDir, "landscape")

    /**
     * False when the old folder is missing or empty.
     */
    fun isMigrationNeeded(): Boolean = oldDir(ContextHolder.getContext()).list()?.isNotEmpty() ?: false

    fun migrate(context: Context): Boolean {
        val dir = File(PhotoLandscapeHelper(context).getStoragePath(1))
        dir.mkdirs()
        var ok = true
        oldDir(context).listFiles()?.forEach {
            val target = File(dir, it.name)
            // Moved by rename; a file that can't be moved stays behind and makes the result false,
            // while the others still move.
            if (it.renameTo(target)) {
                migratedIdMap["file://" + it.path] = "file://" + target.path
            } else {
                ok = false
            }
        }
        return ok
    }

    fun getMigratedIdMap(): Map<String, String> = migratedIdMap
}
