package yo.lib.gl.stage.landscape

import kit.base.glthread.display.GlContainer
import rs.lib.mp.atlas.PointF

/**
 * What a landscape draws; it follows the parallax rotation and, where it has a picture to pan, a
 * transform (scale and pan).
 */
open class LandscapeView(val landscape: Landscape) : GlContainer() {
    @JvmField var defaultTransform: LandscapeTransform? = null
    var transform: LandscapeTransform? = null
        private set
    val parallaxRotation = PointF(0f, 0f)
    open val isOwnParallaxAnimation: Boolean get() = false
    open val isReadyToTransform: Boolean get() = transform != null

    fun setParallaxRotation(x: Float, y: Float) {
        parallaxRotation.x = x
        parallaxRotation.y = y
        invalidate()
    }

    open fun assignTransform(t: LandscapeTransform) {
        transform = LandscapeTransform(t)
        invalidate()
    }

    /** Moves to [t]; a view with no transform animation takes it at once. */
    open fun animateTransform(t: LandscapeTransform, speed: Float) {
        assignTransform(t)
    }
}
