package app.core.glthread.ui

import k.a.graphics.StageBase
import rs.lib.mp.render.mask.MaskRenderer

/**
 * The GL stage's mask renderer, with its focus manager.
 */
class GlMaskRenderer(stage: StageBase) : MaskRenderer(stage) {
    init {
        // Each instance gets a new focus manager bound to the same stage.
        focusManager = UiFocusManager(stage)
    }
}
