package yo.host.ui.landscape.removal

import yo.host.Host
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask
import java.io.File

/** Deletes a user landscape: its files ("file://" id), or a downloaded server landscape's folder (in the background); its source (own, imported) is forgotten. */
class LandscapeDeleter {
    fun deleteLandscape(item: LandscapeViewItem): Boolean {
        val id = item.landscapeId
        if (id.startsWith("file://")) {
            val file = File(id.removePrefix("file://"))
            // A file that is already gone counts as deleted; only a failed delete returns false,
            // keeping the source record.
            if (file.exists() && !file.deleteRecursively()) return false
        }
        // The server landscape's files go in a started task; the result doesn't wait for it.
        if (LandscapeInfo.isRemote(id)) RemoveLandscapeFilesTask(id).start()
        Host.geti().getModel().getLandscapeHostSettings().removeSourceType(id)
        return true
    }

    fun delete(item: LandscapeViewItem): Boolean = deleteLandscape(item)
}
