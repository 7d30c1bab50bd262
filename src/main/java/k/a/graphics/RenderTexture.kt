/*
 * Provides a GL texture that can be drawn into through a framebuffer. It registers itself with the
 * TextureManager when constructed. When asked to create its GL texture, it makes a framebuffer
 * name and an empty RGBA image of the current size. Dispose deletes the framebuffer. The
 * framebuffer is not attached to the texture here; TextureSprite.draw attaches it.
 */
package k.a.graphics

import android.opengl.GLES20
import app.texture.BaseTexture
import rs.lib.mp.android.gl2.TextureManager

class RenderTexture(manager: TextureManager) : BaseTexture(manager) {
    @JvmField
    var framebufferId = -1

    init {
        isReadyToCreateGlTexture = true
        manager.registerTexture(this)
        isRegistered = true
    }

    fun generateFramebuffer(): Int {
        val buffer = IntArray(1)
        GLES20.glGenFramebuffers(1, buffer, 0)
        return buffer[0]
    }

    /**
     * An unchanged size returns early. Any other size is stored, and the current GL texture is
     * unloaded, so a resize always drops the old image.
     */
    fun setSize(width: Int, height: Int) {
        if (getWidth() == width && getHeight() == height) {
            return
        }
        setWidth(width)
        setHeight(height)
        val manager = getTextureManager() as TextureManager
        manager.unloadTexture(this)
    }

    override fun doCreateGlTexture() {
        val textureIds = IntArray(1)
        framebufferId = generateFramebuffer()

        GLES20.glGenTextures(1, textureIds, 0)
        setGlTextureName(textureIds[0])

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getGlTextureName())
        // The null pixel pointer allocates width×height RGBA storage with undefined contents; the
        // drawer clears it before use.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA,
            getWidth(),
            getHeight(),
            0,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            null
        )
    }

    override fun doDispose() {
        if (framebufferId != -1) {
            val manager = getTextureManager() as TextureManager
            manager.deleteFramebuffer(framebufferId)
            // Resetting to -1 makes a second dispose skip the framebuffer delete.
            framebufferId = -1
        }
        super.doDispose()
    }
}
