/*
 * Renders contentChild a second time as a vertically flipped, half-height copy, clipped to the
 * container's bounds, followed by a gradient quad. ShadowRenderer draws that copy under its own
 * world transform, whose Y scale is -0.5. offsetY shifts the copy, and doLayout stretches the
 * gradient to the container's size.
 */
package k.a.graphics

import kit.base.glthread.display.GlContainer
import kit.base.graphics.Quad
import rs.lib.graphics.GraphicsObject
import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.atlas.DisplayObject

class ShadowedContainer : GlContainer() {
    var contentChild: DisplayObject? = null
    private val shadow = ShadowRenderer()
    private val gradient = Quad()
    
    var offsetY: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            // The Y scale is negative, so the position is positive. For example, an offsetY of 100
            // with a scale of -0.5 gives y = 50.
            shadow.setY(-value * shadow.getScaleY())
        }
    
    init {
        setClipToBounds(true)
        
        shadow.setScaleY(-0.5f)
        addChild(shadow)
        addChild(gradient)
        
        // The first two vertices get 0.4 and the last two get 1 in the last argument, so the quad
        // shades between its two ends.
        gradient.setVertexColor(0, 0, 0.4f)
        gradient.setVertexColor(1, 0, 0.4f)
        gradient.setVertexColor(2, 0, 1f)
        gradient.setVertexColor(3, 0, 1f)
    }
    
    override fun doLayout() {
        gradient.setWidth(width)
        gradient.setHeight(height)
    }
    
    private inner class ShadowRenderer : GraphicsObject() {
        override fun doInit() {
            // No-op
        }
        
        override fun doRender(transform: FloatArray) {
            val stage = getStage() as StageBase
            val renderer = stage.getRenderer() as GlStageRenderer
            
            // The renderer takes this object's world transform and clip, so contentChild is drawn
            // flipped and clipped without being reparented.
            renderer.viewMatrix = getWorldTransform()
            renderer.clipRect = getWorldClipRect()
            
            val content = contentChild
            if (content != null) {
                renderer.renderDisplayObject(content)
            }
            
            // Both are cleared afterwards so later objects are not drawn with this transform or
            // clip.
            renderer.viewMatrix = null
            renderer.clipRect = null
        }
    }

    companion object
}
