/*
 * Renders overlayChild offscreen into a RenderTexture that a child Sprite shows. When the sprite
 * joins a stage, the texture is created and sized to the renderer times scale. The sprite then
 * follows viewport resizes until it leaves the stage, and can optionally dispose itself on
 * removal. draw() must run after stage attachment, because renderTexture is lateinit. It redirects
 * rendering into the texture's framebuffer, clears it to clearColor, renders the child, and then
 * restores the viewport, camera and framebuffer.
 */
package k.a.graphics

import android.opengl.GLES20
import rs.lib.AppLog
import rs.lib.mp.Log2
import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.Sprite
import rs.lib.mp.atlas.TextureRegion

class TextureSprite : DisplayObjectContainer() {
    lateinit var renderTexture: RenderTexture
    var overlayChild: DisplayObject? = null
    var disposeOnRemove: Boolean = false
    private var _drawing: Boolean = false
    var clearColor: Long = 0L
    var scale: Float = 1f
    val sprite = Sprite(null).apply {
        name = "texture-sprite"
    }

    override fun addChild(child: DisplayObject) {
        // New children are inserted at the sprite's current index, which moves the sprite one
        // place later.
        addChildAt(child, children.indexOf(sprite))
    }

    private fun updateRenderTexture() {
        val requiredStage = getStage() ?: throw IllegalStateException("Required value was null.")
        val renderer = requiredStage.renderer as GlStageRenderer
        val textureManager = renderer.textureManager

        var textureInitialized = ::renderTexture.isInitialized
        
        // The texture and its region are made only once, on first attach; later calls only resize.
        if (!textureInitialized) {
            renderTexture = RenderTexture(textureManager)
            val region = TextureRegion(renderTexture)
            sprite.setTexture(region)
        }

        // toInt truncates. For example, a 1080×1920 renderer at scale 0.5 gives 540×960, and a
        // width of 1081 also gives 540.
        val newWidth = (renderer.width * scale).toInt()
        val newHeight = (renderer.height * scale).toInt()
        // setSize unloads the texture only when the size really changes.
        renderTexture.setSize(newWidth, newHeight)
    }

    fun onRendererResize(event: Any?) {
        Log2.log("onRendererResize()")
        updateRenderTexture()
    }

    override fun doDispose() {
        if (::renderTexture.isInitialized) {
            renderTexture.dispose()
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        
        val requiredStage = getStage() ?: throw IllegalStateException("Required value was null.")
        val glRenderer = requiredStage.renderer as GlStageRenderer

        updateRenderTexture()
        
        // A resize recomputes the texture size for the new viewport.
        glRenderer.getViewportSignal().add(::onRendererResize)
    }

    override fun doStageRemoved() {
        val requiredStage = getStage() ?: throw IllegalStateException("Required value was null.")
        val glRenderer = requiredStage.renderer as GlStageRenderer
        
        glRenderer.getViewportSignal().remove(::onRendererResize)
        
        // isDisposed guards against disposing twice. The overlay is detached first so dispose does
        // not handle it as a child.
        if (disposeOnRemove && !isDisposed) {
            if (overlayChild != null) {
                removeOverlayChild()
            }
            dispose()
        }

        super.doStageRemoved()
    }

    fun isDrawing(): Boolean {
        return _drawing
    }

    fun removeOverlayChild() {
        val child = overlayChild
        if (child != null) {
            // The child is detached only when this sprite is its parent, but the reference is
            // cleared either way.
            if (child.parent == this) {
                super.removeChild(child)
            }
            overlayChild = null
        }
    }

    fun draw(renderer: GlStageRenderer) {
        // An unset overlayChild throws, so an overlay must be set before each draw.
        val child = overlayChild ?: throw IllegalStateException("Required value was null.")
        val textureManager = renderer.textureManager
        
        // Bind our render texture
        textureManager.bindTexture(renderTexture, 0, 0)
        
        // Push framebuffer and attach our texture
        renderer.pushFrameBuffer(renderTexture.framebufferId)
        // The texture is attached as colour attachment 0, so every draw below lands in the texture
        // and not on screen.
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, 
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, 
            renderTexture.getGlTextureName(),
            0
        )
        
        // Configure texture parameters
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        
        // Extract color components from clearColor and normalize to 0-1 range
        val alpha = ((clearColor shr 24) and 0xFF).toFloat() / 0xFF.toFloat()
        val red = ((clearColor shr 16) and 0xFF).toFloat() / 0xFF.toFloat()
        val green = ((clearColor shr 8) and 0xFF).toFloat() / 0xFF.toFloat()
        val blue = (clearColor and 0xFF).toFloat() / 0xFF.toFloat()
        
        // Clear the framebuffer
        GLES20.glClearColor(red, green, blue, alpha)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        
        // Check framebuffer status for debugging
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        // An incomplete framebuffer is only logged, and drawing goes on.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            AppLog.error("RenderTextre.draw(), status=$status")
        }
        
        // Set viewport to match texture size
        val textureWidth = renderTexture.getWidth()
        val textureHeight = renderTexture.getHeight()
        GLES20.glViewport(0, 0, textureWidth, textureHeight)
        
        // Save current camera and render the child display object
        val originalCamera = renderer.getCamera()
        // _drawing is true only while the child renders, so isDrawing() reports the offscreen pass
        // to code called during it.
        _drawing = true
        renderer.requestRedraw()
        renderer.renderDisplayObject(child)
        renderer.cancelRedraw()
        _drawing = false
        renderer.setCamera(originalCamera)
        
        // Restore original viewport and pop framebuffer
        GLES20.glViewport(0, 0, renderer.getWidth(), renderer.getHeight())
        renderer.popFrameBuffer()
    }
}
