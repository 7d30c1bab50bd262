package yo.host.ui.landscape.repository

import yo.host.Host
import yo.host.ui.landscape.LandscapeHostSettings.LandscapeSourceType
import yo.host.ui.landscape.view.LandscapeViewItem

/** Lists the landscapes the landscape storage records for a category ("recent": imported, else the user's own). */
class AuthorLandscapeSource(private val category: String) {
    fun loadLandscapes(): List<LandscapeViewItem> {
        // Any category other than "recent" lists the user's own landscapes, in the order recorded.
        val type = if (category == "recent") LandscapeSourceType.IMPORTED else LandscapeSourceType.MY
        return Host.geti().getModel().getLandscapeHostSettings().getIds(type).map { LandscapeViewItem(category, it) }
    }
}
