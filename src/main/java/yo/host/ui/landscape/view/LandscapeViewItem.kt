package yo.host.ui.landscape.view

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

    fun setSelected(value: Boolean) {
        isSelected = value
    }

    fun setPhotoMode(value: Boolean) {
        isPhotoMode = value
    }

    override fun toString() = "$category/$landscapeId"
}
