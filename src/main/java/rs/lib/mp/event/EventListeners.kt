/*
 * Wraps Kotlin functions as EventListener objects; every helper here returns the same kind of
 * adapter around the given function.
 */
package rs.lib.mp.event

/**
 * Listeners made from functions.
 */
object EventListeners {
    @JvmStatic
    fun <T> create(f: (T) -> Unit): EventListener<T> = f.toEventListener()
}

fun <T> createListener(f: (T) -> Unit): EventListener<T> = f.toEventListener()

fun <T> ((T) -> Unit).toEventListener(): EventListener<T> {
    val f = this
    return object : EventListener<T> {
        /**
         * The cast cannot be checked at runtime because T is erased, so a null value reaches f as
         * it is.
         */
        @Suppress("UNCHECKED_CAST")
        override fun onEvent(value: T?) = f(value as T)
    }
}
