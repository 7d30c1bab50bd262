/*
 * Manages the OpenGL textures of one renderer. bindTexture creates a texture's GL object on first
 * use once the texture is ready, adds its size to memoryMb, drops it from pendingTextures and
 * binds it to a texture unit. unloadTexture and invalidateTextures set glTextureName to -1 and
 * queue the texture as pending, so a later bindTexture creates it again. GL names freed by
 * unloadTexture collect in releasedTextureNames until deleteGlTextures deletes them in one pass.
 * uploadSubImage queues a partial upload on the renderer's beforeDrawCalls instead of running it
 * at once.
 */
package rs.lib.mp.android.gl2

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import app.texture.BaseTexture
import k.a.graphics.RenderTexture
import rs.lib.android.bitmap.BitmapManager
import rs.lib.mp.Debug
import rs.lib.mp.Log
import rs.lib.mp.Log2
import rs.lib.mp.Platform
import rs.lib.mp.atlas.DebugFlags
import rs.lib.mp.atlas.Renderer
import rs.lib.mp.debug.Tracer
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl2.GlStageRenderer
import rs.lib.mp.task.LoadTaskGroup

class TextureManager(renderer: Renderer) : rs.lib.mp.atlas.TextureManager(renderer) {

    /**
     * Limits GL error reporting from sub-image uploads to the first error seen by this manager.
     */
    private var errorLogged : Boolean = false
    private var reloadTask: LoadTaskGroup? = null
    val invalidated = EventSignal<Any>()

    companion object {
        // Shared by all instances; counts deleteGlTextures calls while bitmap debug logging is on.
        private var frameCounter = 0
    }
    fun getReloadTask(): LoadTaskGroup? {
        return reloadTask
    }

    /**
     * Returns false without binding when the texture has no GL name and is not ready to create
     * one, so the caller can skip drawing with it; otherwise returns true with the texture bound.
     */
    fun bindTexture(texture: BaseTexture, filtering: Int, textureUnit: Int): Boolean {
        renderer.threadController.checkThread()
        if (texture.glTextureName == -1) {
            if (!texture.isReadyToCreateGlTexture) {
                return false
            }
            texture.createGlTexture()
            // Estimate at 4 bytes per pixel in whole megabytes, rounded down: 1024x1024 gives 4,
            // 512x512 gives 1 and 256x256 gives 0.
            val memoryUsedMb = texture.width * texture.height * 4 / 1024 / 1024
            memoryMb += memoryUsedMb.toDouble()
            texture.currentRepeatMode = texture.repeatMode
            val i = pendingTextures.indexOf(texture)
            if (i != -1) {
                pendingTextures.removeAt(i)
            }
        }
        // The unit is an offset from GL_TEXTURE0, so unit 2 selects GL_TEXTURE2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glTextureName)
        // Filtering is only recorded on the texture; no GL texture parameter is set here.
        texture.currentFiltering = filtering
        return true
    }

    fun deleteFramebuffer(framebufferId: Int) {
        GLES20.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
    }

    /**
     * Drops all bookkeeping without any GL calls, so names waiting in releasedTextureNames are
     * never passed to glDeleteTextures.
     */
    fun clearAll() {
        releasedTextureNames.clear()
        registeredTextures.clear()
        pendingTextures.clear()
        reloadTask = null
    }

    /**
     * Resets the memory count and marks every registered texture as having no GL name. It also
     * gathers each texture's load task into a new group, announces the invalidation and then
     * starts the group.
     */
    fun invalidateTextures() {
        if (DebugFlags.enabled) {
            Log2.info("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + registeredTextures.size + ", name=" + renderer.name)
        }
        memoryMb = 0.toDouble()
        var reloadTask = LoadTaskGroup()
        reloadTask!!.setName("TextureManager.ReloadTask")
        this.reloadTask = reloadTask
        pendingTextures.clear()
        var count: Int
        var i = 0
        count = registeredTextures.size
        while (i < count) {
            var texture = registeredTextures[i]
            texture.glTextureName = -1
            var baseTexture = texture as BaseTexture
            pendingTextures.add(baseTexture)
            var taskBuilder = baseTexture.loadTaskBuilder
            if (taskBuilder != null) {
                // Only textures with a loadTaskBuilder get a reload task; the others stay pending
                // until bindTexture finds them ready.
                reloadTask!!.add(taskBuilder.create(), true)
            }
            i++
        }
        // Names queued for deletion are dropped here, so deleteGlTextures will not delete them.
        releasedTextureNames.clear()
        this.invalidated.dispatch(null)
        reloadTask.start()
    }

    /**
     * The framebuffer of a RenderTexture is deleted at once, but the texture name is only queued
     * for deleteGlTextures.
     */
    fun unloadTexture(texture: BaseTexture) {
        if (texture is RenderTexture) {
            val framebufferId = (texture as RenderTexture).framebufferId
            if (framebufferId != -1) {
                deleteFramebuffer(framebufferId)
                (texture as RenderTexture).framebufferId = -1
            }
        }
        val glTextureName = texture.glTextureName
        if (glTextureName != -1) {
            releasedTextureNames.add(glTextureName)
            texture.glTextureName = -1
        }
        // The check keeps a texture from being queued twice.
        if (!pendingTextures.contains(texture)) {
            pendingTextures.add(texture)
        }
    }

    /**
     * Throws if the texture is not registered. Otherwise the bitmap is read only when the queued
     * runnable runs, with the texture bound to unit 0 and x, y as the offset of the bitmap inside
     * it.
     */
    fun uploadSubImage(texture: BaseTexture, x: Int, y: Int, bitmap: Bitmap) {
        if (!registeredTextures.contains(texture)) {
            throw IllegalStateException("TextureManager.texSubImage2D(), texture is missing in textures, name=" + texture.name)
        }
        var renderer = renderer as GlStageRenderer
        renderer.beforeDrawCalls.add(Runnable label@{
            this@TextureManager.bindTexture(texture, texture.filtering, 0)
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
            if (Debug.isDebug) {
                Tracer.trace("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.getWidth() + ", bitmap.height=" + bitmap.getHeight() + ", baseTexture.width=" + texture.width + ", baseTexture.height=" + texture.height)
                var error = GLES20.glGetError()
                // Only the first GL error is logged; later errors are ignored once errorLogged is
                // set.
                if (error != GLES20.GL_NO_ERROR && !errorLogged) {
                    Log.error(IllegalStateException("glTexSubImage2D, GLES20 error=" + error))
                    errorLogged = true
                }

            }
        })
    }

    fun deleteGlTextures() {
        if (Debug.isDebug && BitmapManager.INSTANCE.isDebugLogging) {
            // Posts a bitmap report on the calls where the counter is 0, 200, 400 and so on.
            if (frameCounter % 200 == 0) {
                Platform.threads().post {
                    val s = BitmapManager.describeItems()
                    Log2.info("""
    BitmapManager...
    $s
    """.trimIndent())
                }
            }
            frameCounter++
        }

        if (releasedTextureNames.isEmpty()) {
            return
        }

        var count = releasedTextureNames.size
        for (i in 0 until count) {
            // Each released name is deleted with its own glDeleteTextures call.
            GLES20.glDeleteTextures(1, intArrayOf(releasedTextureNames[i]), 0)
        }
        releasedTextureNames.clear()
    }
}
