package rs.lib.mp

/**
 * What the platform's input supports.
 */
object PlatformInfo {
    /** Whether a double tap and drag zooms (the scale detector's quick scale). */
    @JvmField
    var isQuickScaleEnabled = true
}
