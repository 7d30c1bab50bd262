package yo.host.ui.landscape.organizer.list.events

import yo.host.ui.landscape.view.LandscapeViewItem

/** A change to an organizer landscape list: what happened, at which index, to which item. */
class LandscapeEvent(@JvmField val type: Int, @JvmField val index: Int, @JvmField val item: LandscapeViewItem) {
    companion object {
        const val REMOVED = 1

        @JvmStatic
        fun createRemoved(index: Int, item: LandscapeViewItem) = LandscapeEvent(REMOVED, index, item)

        @JvmStatic
        fun create(index: Int, item: LandscapeViewItem) = createRemoved(index, item)
    }
}
