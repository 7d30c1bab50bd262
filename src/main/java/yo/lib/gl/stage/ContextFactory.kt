/*
 * Supplies the EGL context for GLSurfaceView, requesting client version 2 with no shared context.
 * When destroying fails it logs the error rather than throwing.
 */
package yo.lib.gl.stage

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import rs.lib.AppLog

/**
 * Makes the GL view's OpenGL ES 2 context.
 */
class ContextFactory : GLSurfaceView.EGLContextFactory {
    override fun createContext(egl: EGL10, display: EGLDisplay, config: EGLConfig): EGLContext {
        // 0x3098 is EGL_CONTEXT_CLIENT_VERSION.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, intArrayOf(0x3098, 2, EGL10.EGL_NONE))
    }

    override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
        // The EGL error is read right after the failed call, so the log shows that failure's code.
        if (!egl.eglDestroyContext(display, context)) AppLog.error("eglDestroyContext failed, error=${egl.eglGetError()}")
    }
}
