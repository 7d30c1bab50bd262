package yo.host.ui.landscape

/** What the landscape organizer opens with: the selected landscape and whether the choice is locked. */
class LandscapeOrganizerParams(@JvmField var landscapeId: String? = null) {
    /**
     * Starts false, so the choice is open unless set.
     */
    @JvmField
    var locked = false
}
