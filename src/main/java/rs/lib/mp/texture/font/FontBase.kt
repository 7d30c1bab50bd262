package rs.lib.mp.texture.font

/**
 * The stage's text and sprite batch; a GL stage supplies its own kind (GlFont).
 */
open class FontBase {
    var isDisposed = false
        private set

    open fun dispose() {
        // Only sets the flag; subclasses free their own resources.
        isDisposed = true
    }
}
