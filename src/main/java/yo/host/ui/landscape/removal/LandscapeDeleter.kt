package yo.host.ui.landscape.removal

import yo.host.ui.landscape.view.LandscapeViewItem
import java.io.File

/** Deletes a user landscape: its files ("file://" id). */
class LandscapeDeleter {
    fun deleteLandscape(item: LandscapeViewItem): Boolean {
        val id = item.landscapeId
        if (id.startsWith("file://")) {
            val file = File(id.removePrefix("file://"))
            if (file.exists() && !file.deleteRecursively()) return false
        }
        return true
    }

    fun delete(item: LandscapeViewItem): Boolean = deleteLandscape(item)
}
