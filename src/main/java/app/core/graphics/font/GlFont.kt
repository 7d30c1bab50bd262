package app.core.graphics.font

import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.texture.font.FontBase

/**
 * The GL stage's batch; its drawing is done by the renderer's StageHelper.
 */
class GlFont(val renderer: GlStageRenderer) : FontBase()
