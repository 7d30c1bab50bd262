package rs.lib.mp

/**
 * Switches mock data on.
 */
object MockFlags {
    /**
     * Off by default; a plain static field, with no synchronization across threads.
     */
    @JvmField
    var enabled = false
}
