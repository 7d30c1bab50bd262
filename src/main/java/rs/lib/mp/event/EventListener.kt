package rs.lib.mp.event

/**
 * Receives the events of a signal.
 */
interface EventListener<T> {
    fun onEvent(value: T?)
}
