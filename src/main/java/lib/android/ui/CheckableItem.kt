package lib.android.ui

/** One option of a single-choice list: an id, a title, an optional summary and the checked mark. */
class CheckableItem(@JvmField val id: String, @JvmField var title: CharSequence?) {
    @JvmField
    var summary: CharSequence? = null
    /**
     * Starts unchecked; keeping just one item of a list checked is up to the caller.
     */
    @JvmField
    var checked = false
}
