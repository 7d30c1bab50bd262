/*
 * Draws the photo landscape's content container into an offscreen render texture sized to the
 * landscape. The constructor builds the texture from the stage renderer's texture manager. Each
 * doRender binds the texture's framebuffer and clears it. It then swaps the renderer camera for a
 * pixel projection sized to the texture and draws the content. Finally it restores the previous
 * framebuffer, camera and viewport.
 */
package yo.lib.gl.stage.landscape.photo

import android.opengl.GLES20
import rs.lib.AppLog
import rs.lib.graphics.GraphicsObject
import k.a.graphics.RenderTexture
import k.a.graphics.StageBase
import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.atlas.MatrixUtils

class DummyTexturedDob(val photoLand: PhotoLand) : GraphicsObject() {
    val renderTexture: RenderTexture
    private var isRendering = false
    private var projection = MatrixUtils.identityMatrix4()

    init {
        // checkNotNull throws if the landscape has no stage yet, so this object can only be built
        // after the landscape is attached.
        val stage = checkNotNull(photoLand.stage)
        val glRenderer = stage.renderer as GlStageRenderer
        val contextManager = glRenderer.textureManager
        renderTexture = RenderTexture(contextManager)
        renderTexture.setSize(photoLand.width, photoLand.height)
        // Orthographic projection mapping pixel coordinates to clip space, y pointing down
        projection[0] = (2.0f / photoLand.width.toFloat())
        projection[5] = -(2.0f / photoLand.height.toFloat())
        projection[12] = -1f
        projection[13] = 1f
    }

    override fun doInit() {}
    override fun doRender(transform: FloatArray) {
        // Guards against re-entering while the landscape content is drawn below
        if (isRendering) return
        isRendering = true
        renderer.textureManager.bindTexture(renderTexture, 0, 0)
        renderer.pushFrameBuffer(renderTexture.framebufferId)
        // Attaches the texture as color attachment 0 of the framebuffer pushed just above, so the
        // push must come first.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            renderTexture.glTextureName,
            0)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST)
        // Zero alpha leaves pixels the content does not cover fully transparent.
        GLES20.glClearColor(1f, 1f, 1f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            AppLog.log("DummyTextured.draw(), status=$status")
        }
        GLES20.glViewport(0, 0, renderTexture.width, renderTexture.height)
        renderer.requestRedraw()
        val stage = stage as StageBase
        val glRenderer = stage.renderer as GlStageRenderer
        val saveCamera = glRenderer.camera
        // Rebuilt from the texture's current size on every render, so it matches the viewport set
        // above.
        projection = MatrixUtils.identityMatrix4()
        projection[0] = (2.0f / renderTexture.width.toFloat())
        projection[5] = -(2.0f / renderTexture.height.toFloat())
        projection[12] = -1f
        projection[13] = 1f
        glRenderer.setCamera(projection)
        // Draw the landscape content into the texture with its world transform
        val contentContainer = photoLand.contentContainer
        glRenderer.clipRect = null
        glRenderer.renderDisplayObject(contentContainer)
        glRenderer.clipRect = null
        glRenderer.cancelRedraw()
        glRenderer.popFrameBuffer()
        // Restore the screen projection and viewport
        glRenderer.setCamera(saveCamera)
        // Resets to the renderer's full size rather than to a saved earlier viewport.
        GLES20.glViewport(0, 0, glRenderer.width, glRenderer.height)
        isRendering = false
    }
}
