package yo.host.ui.landscape.view

/** One category row of the landscape organizer: its id, title, landscapes and display flags. */
class CategoryViewItem(@JvmField val id: String, @JvmField val title: String) {
    /**
     * Starts as an empty list, never null; being a var, the whole list can be replaced.
     */
    @JvmField
    var items: MutableList<LandscapeViewItem> = ArrayList()
    @JvmField
    var visible = false
    @JvmField
    var showActions = false
    @JvmField
    var showPermission = false
    @JvmField
    var isSelectable = true
    /**
     * Only hasItems and isSelectable start true; every other flag starts false.
     */
    @JvmField
    var hasItems = true
    @JvmField
    var isPermissionDenied = false
    @JvmField
    var isRecent = false
    /** Shown before the others when set. */
    @JvmField
    var isNew = false
    @JvmField
    var isPremium = false
    /** How long ago a new category came (ms). */
    @JvmField
    var age = 0L
    @JvmField
    var isSpecial = false
    /** Set on an ad banner's slot in the list. */
    @JvmField
    var bannerAdUnitId: String? = null
    /** Order given by the server. */
    @JvmField
    var position = 0
}
