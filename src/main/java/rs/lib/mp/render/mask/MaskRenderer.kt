package rs.lib.mp.render.mask

import rs.lib.mp.atlas.RenderStage

/**
 * Draws the stage's masks and holds the focus manager of its UI objects.
 */
open class MaskRenderer(val stage: RenderStage) {
    var focusManager: Any? = null

    open fun dispose() {
        // Cleared on dispose so the renderer no longer holds the focus manager.
        focusManager = null
    }
}
