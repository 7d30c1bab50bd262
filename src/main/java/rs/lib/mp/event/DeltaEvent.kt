package rs.lib.mp.event

/**
 * An event that carries what changed, read as data or delta.
 */
open class DeltaEvent(type: String, @JvmField val data: Any?) : Event(type) {
    /**
     * Another name for data; both return the same object.
     */
    val delta: Any?
        get() = data
}
