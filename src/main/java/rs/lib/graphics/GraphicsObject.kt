package rs.lib.graphics

import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.gl2.GlStageRenderer

/**
 * A display object that draws itself with GL calls: doInit runs once before the first doRender,
 * which gets its transform to clip space (a 4x4 matrix) to draw with.
 */
abstract class GraphicsObject : DisplayObject() {
    var isGlInitialized = false
        private set

    val renderer: GlStageRenderer
        get() = checkNotNull(stage).renderer as GlStageRenderer

    protected abstract fun doInit()

    protected abstract fun doRender(transform: FloatArray)

    fun render(transform: FloatArray) {
        if (!isGlInitialized) {
            doInit()
            // Set after doInit, so an init that throws is tried again on the next render.
            isGlInitialized = true
        }
        doRender(transform)
    }
}
