package rs.lib.mp.event

/**
 * An event of a type; a signal tells it when every listener has had it.
 */
open class Event(@JvmField val type: String) {
    var isDispatched = false
        private set

    open fun dispatchComplete() {
        isDispatched = true
    }

    companion object {
        const val CHANGE = "change"

        /**
         * obtain and getChangeType both return CHANGE; neither creates an event.
         */
        @JvmStatic
        fun obtain(): String = CHANGE

        @JvmStatic
        fun getChangeType(): String = CHANGE
    }
}
