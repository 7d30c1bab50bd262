package rs.lib.mp.event

/**
 * Receives the events of a signal.
 */
fun interface EventListener<in T> {
    /**
     * value is nullable even when T is not, so listeners must allow null.
     */
    fun onEvent(value: T?)
}
