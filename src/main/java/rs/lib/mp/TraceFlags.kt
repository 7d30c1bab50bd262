package rs.lib.mp

/**
 * Switches tracing on.
 */
object TraceFlags {
    /**
     * Off by default; a plain static field, with no synchronization across threads.
     */
    @JvmField
    var enabled = false
}
