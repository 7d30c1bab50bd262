package app.core.glthread.display

import k.a.graphics.StageBase
import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.render.pass.RenderPass

/**
 * The GL stage's drawing pass: the renderer draws the whole stage.
 */
class StageRenderPass(stage: StageBase) : RenderPass(stage) {
    /**
     * Assumes the stage's renderer is a GlStageRenderer; any other renderer throws
     * ClassCastException.
     */
    override fun render() {
        (stage.renderer as GlStageRenderer).renderDisplayObject(stage)
    }
}
