/*
 * Plain holder of one organizer landscape. Category and id are fixed at construction; every
 * display flag and server field is public and starts false, zero or null.
 */
package yo.host.ui.landscape.view

import yo.lib.gl.stage.landscape.LandscapeInfo

/** One landscape in an organizer category, with its display flags. */
class LandscapeViewItem(@JvmField val category: String, @JvmField val landscapeId: String) {
    @JvmField
    var checked = false
    @JvmField
    var isSelected = false
    @JvmField
    var isPhotoMode = false
    @JvmField
    var isEditable = false
    @JvmField
    var isDeletable = false
    @JvmField
    var hasCustomIcon = false
    @JvmField
    var isImported = false
    @JvmField
    var isPremium = false
    @JvmField
    var isNew = false
    @JvmField
    var isSpecial = false
    @JvmField
    var hasNightView = false
    @JvmField
    var serverId: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var thumbnailUrl: String? = null
    @JvmField
    var downloads = 0
    @JvmField
    var landscapeInfo: LandscapeInfo? = null

    /**
     * Java-style setters that only write the public flags.
     */
    fun setSelected(value: Boolean) {
        isSelected = value
    }

    fun setPhotoMode(value: Boolean) {
        isPhotoMode = value
    }

    /**
     * Prints as category and id joined by a slash; category "recent" with id "abc" gives
     * "recent/abc".
     */
    override fun toString() = "$category/$landscapeId"
}
