/*
 * Both getters read the one mutable enabled field, false by default.
 */
package rs.lib.mp

/**
 * The debug switch.
 */
object Debug {
    @JvmField
    var enabled = false

    @JvmStatic
    val isDebug: Boolean
        get() = enabled

    @JvmStatic
    val isEnabled: Boolean
        get() = enabled
}
