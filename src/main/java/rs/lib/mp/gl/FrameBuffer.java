/*
 * Wraps one GL framebuffer object with up to four color textures of exactly its size, and saves
 * and restores the caller's framebuffer binding and viewport around rendering into it. The
 * constructor generates and binds the object, so attachTexture with apply set can run straight
 * after it. Later rendering goes bind, draw, unbind, and release deletes the object. Width and
 * height are both the size attached textures must match and the viewport that bind sets.
 */
package rs.lib.mp.gl;

import android.opengl.GLES20;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.AppLog;
import rs.lib.mp.gl2.GlStageRenderer;

public final class FrameBuffer {
    private GlStageRenderer renderer;
    private int width;
    private int height;
    private int[] framebufferIds;
    /**
     * True from construction or bind until unbind; unbind restores the saved viewport only while
     * this is set.
     */
    private boolean dirty;
    /**
     * Fixed at 4 by the constructor and sizes the attachments array, so attachTexture's index must
     * be 0 to 3.
     */
    private final int maxAttachments;
    private Texture[] attachments;
    private int[] savedViewport;
    private int[] savedFramebuffer;

    public final void bind(boolean clear) {
        this.dirty = true;
        // State is saved before switching so unbind can return to whatever framebuffer and
        // viewport were active; a second bind without unbind overwrites the saved values with this
        // buffer's own.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, this.savedViewport, 0);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.savedFramebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[0]);
        // With clear set and slot 0 filled, re-attaches the stored textures to consecutive color
        // attachment points and stops at the first empty slot, so a gap at slot 2 leaves slot 3
        // unattached.
        if (clear && this.attachments[0] != null) {
            int i = 0;
            int n = this.maxAttachments;

            for(int j = 0; j < n; ++j) {
                Texture texture = this.attachments[i];
                if (texture == null) {
                    break;
                }

                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + i, GLES20.GL_TEXTURE_2D, texture.getTextureId(), 0);
                ++i;
            }
        }

        GLES20.glViewport(0, 0, this.width, this.height);
    }

    /**
     * Deletes the GL object and zeroes its id; attached textures are not released here and stay
     * with their owner.
     */
    public final void release() {
        GLES20.glDeleteFramebuffers(1, this.framebufferIds, 0);
        this.framebufferIds[0] = 0;
    }

    /**
     * Only records the new size; the GL object and attached textures are left as they are. A zero
     * side is logged but kept, and a side above the renderer's maximum texture size is clamped,
     * e.g. 5000x300 with a maximum of 4096 becomes 4096x300.
     */
    public final void resize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if (this.width == 0 || this.height == 0) {
                AppLog.error("ERROR: Wrong framebuffer size " + this.width + "x" + this.height);
            }

            if (Math.max(this.width, this.height) > this.renderer.getMaxTextureSize()) {
                AppLog.error("ERROR: FrameBuffer::resize() size is greater than maximum size (" + this.width + "x" + this.height + ") maximum:%i");
                this.width = Math.min(this.width, this.renderer.getMaxTextureSize());
                this.height = Math.min(this.height, this.renderer.getMaxTextureSize());
            }
        }

    }

    /**
     * Stores the texture only when its size equals this buffer's exactly; otherwise it logs and
     * leaves the slot unchanged. With apply set it also attaches it to whichever framebuffer is
     * bound now, so call it while this one is bound.
     */
    public final void attachTexture(int index, Texture texture, boolean apply) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        if (texture.getTextureWidth() == this.width && texture.getTextureHeight() == this.height) {
            this.attachments[index] = texture;
            if (apply) {
                texture.checkValid();
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + index, GLES20.GL_TEXTURE_2D, texture.getTextureId(), 0);
            }

        } else {
            AppLog.error("ERROR: Wrong texture size = " + texture.getTextureWidth() + "x" + texture.getTextureHeight() + ". Requires " + this.width + "x" + this.height);
        }
    }

    public final void unbind() {
        if (this.dirty) {
            GLES20.glViewport(this.savedViewport[0], this.savedViewport[1], this.savedViewport[2], this.savedViewport[3]);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.savedFramebuffer[0]);
        this.dirty = false;
    }

    public FrameBuffer(GlStageRenderer renderer, int width, int height) {
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        this.renderer = renderer;
        this.maxAttachments = 4;
        this.framebufferIds = new int[1];
        this.attachments = new Texture[this.maxAttachments];
        this.savedViewport = new int[]{0, 0, 0, 0};
        this.savedFramebuffer = new int[1];
        this.width = width;
        this.height = height;
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.savedFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, this.savedViewport, 0);
        GLES20.glGenFramebuffers(1, this.framebufferIds, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[0]);
        this.dirty = true;
    }
}
