package rs.lib.mp

/**
 * Whether the interactive water may be shown.
 */
object Flags {
    /**
     * Plain static field, true by default, with no synchronization across threads.
     */
    @JvmField
    var interactiveSupported = true
}
