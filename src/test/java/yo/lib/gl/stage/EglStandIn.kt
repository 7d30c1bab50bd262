package yo.lib.gl.stage

import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowGLSurfaceView
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stand-in for the device's EGL under Robolectric, which has none: a shadow of GLSurfaceView's EGL
 * helper whose context and window surface are there at once, with no GL object (the renderer calls GLES20,
 * and the StageHelper stand-in draws), and a buffer swap waits a frame as a display would.
 * [showSurface] plays the window system's part: it gives a GL view its surface.
 */
@Implements(className = "android.opengl.GLSurfaceView\$EglHelper", isInAndroidSdk = false)
class EglStandIn {
    /**
     * Nothing to set up: under Robolectric there is no EGL display.
     */
    @Implementation
    fun start() {
    }

    /**
     * Reported created, so the GL thread goes on to draw.
     */
    @Implementation
    fun createSurface(): Boolean = true

    /** No GL object: the renderer's GL calls go through GLES20. */
    @Implementation
    fun createGL(): Any? = null

    @Implementation
    fun swap(): Int {
        // 16 ms is about one frame at 60 Hz and keeps the GL thread from looping without pause.
        Thread.sleep(16)
        return 0x3000 // EGL_SUCCESS
    }

    @Implementation
    fun destroySurface() {
    }

    @Implementation
    fun finish() {
    }

    companion object {
        /** The window system gives the view its surface, width x height. */
        fun showSurface(view: SurfaceView, width: Int, height: Int) {
            val holder = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
            // Copied first, so a callback that adds or removes callbacks does not disturb this
            // loop.
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            // Sent after surfaceCreated, in the order a window system uses.
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
        }
    }
}

/**
 * GLSurfaceView's own pause and resume, which Robolectric's shadow skips: a paused view's GL thread
 * draws no frame while the screen disposes its stage, as on a device.
 */
@Implements(GLSurfaceView::class)
class GlPause : ShadowGLSurfaceView() {
    @RealObject
    private lateinit var view: GLSurfaceView

    @Implementation
    public override fun onPause() = reflector(View::class.java, view).onPause()

    @Implementation
    public override fun onResume() = reflector(View::class.java, view).onResume()

    @ForType(GLSurfaceView::class)
    interface View {
        @Direct
        fun onPause()

        @Direct
        fun onResume()
    }
}
