package rs.lib.mp.render.pass

import rs.lib.mp.atlas.RenderStage

/**
 * One drawing pass over the stage.
 */
open class RenderPass(val stage: RenderStage) {
    /**
     * Draws nothing here; subclasses override both render and dispose.
     */
    open fun render() {
    }

    open fun dispose() {
    }
}
