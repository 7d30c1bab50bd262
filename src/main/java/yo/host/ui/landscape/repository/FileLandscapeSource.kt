package yo.host.ui.landscape.repository

import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.skyeraser.core.PhotoLandscapeHelper
import java.io.File

/** Lists the landscape files of a storage folder as items of one category ("file://" ids), newest first. */
class FileLandscapeSource(private val category: String) {
    fun loadLandscapes(dir: File): List<LandscapeViewItem> {
        // A missing folder, or one that can't be listed, gives an empty list.
        val files = dir.listFiles() ?: return emptyList()
        return files.sortedByDescending { it.lastModified() }.map { LandscapeViewItem(category, "file://" + it.path) }
    }

    companion object {
        fun create(category: String, info: LandscapeInfo, helper: PhotoLandscapeHelper): LandscapeViewItem =
            LandscapeViewItem(category, info.id)
    }
}
