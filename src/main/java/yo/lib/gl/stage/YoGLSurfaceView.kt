/*
 * Connects an Android GL surface to a GlStageRenderer and routes touch input and pause state into
 * it. Each touch is copied on the main thread and queued to the GL thread, where it is dispatched
 * to the stage. Gesture detectors turn the same touches into scroll and scale signals that refer
 * back to the latest touch. Pausing only sets a flag when rendering continues on pause; the
 * surface pause then happens later, on the UI thread, once a frame is reported. Subclasses
 * implement doGlSurfaceCreated, and dispose detaches the renderer listeners.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import androidx.core.view.GestureDetectorCompat

import rs.lib.AppLog
import k.a.glthread.GLSurfaceViewStage
import k.a.graphics.AndroidTouchEvent
import k.a.graphics.StageBase
import rs.lib.mp.thread.ThreadController

import rs.lib.mp.Platform
import rs.lib.mp.PlatformInfo
import rs.lib.mp.atlas.RenderEvent
import rs.lib.mp.atlas.ScaleEvent
import rs.lib.mp.atlas.ScrollEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl2.GlStageRenderer

abstract class YoGLSurfaceView(c: Context) : GLSurfaceView(c) {
    private val appContext: Context = c
    @JvmField
    var isSurfaceCreated = false
    @JvmField
    val onSurfaceCreated = EventSignal<Event>()
    @JvmField
    val onGlTouch = EventSignal<RenderEvent>()
    val onGlScroll = EventSignal<ScrollEvent>()
    val onGlScale = EventSignal<ScaleEvent>()

    private var simpleGestureDetector: GestureDetectorCompat

    private var scaleGestureDetector: ScaleGestureDetector

    /**
     * The latest touch event, used as the source of the scroll and scale events.
     */
    private var currentGlEvent: RenderEvent? = null
    /// Returns if paused

    var isPaused = false
        private set

    /**
     * Set once GLSurfaceView.onPause has actually been called from onPausedRender; onResume reads
     * it to decide whether the surface must be resumed, then clears it.
     */
    private var isSuperPause = false
    protected val stage: StageBase
        get() = renderer.stage as StageBase

    val threadController: ThreadController
        get() = renderer.threadController

    @JvmField
    val renderer: GlStageRenderer = GLSurfaceViewStage(this, "app")

    val c: Context
        get() = appContext

    /**
     * Runs when the renderer's createdSignal fires; the flag is set before the subclass hook and
     * the public signal, so both see the surface as created.
     */
    private val onGlSurfaceCreatedHandler = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            isSurfaceCreated = true
            doGlSurfaceCreated()
            onSurfaceCreated.dispatch(Event("created"))
        }
    }

    /**
     * When a frame arrives while the view is paused, the GL surface itself is paused on the main thread.
     */
    private val onPausedRender = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            Platform.getMainThreadController().runOnUiThread {
                // A resume that happened before this posted block ran cancels the deferred pause.
                if (!isPaused) return@runOnUiThread // been resumed

                // Guards against pausing the surface a second time on later frames.
                if (isSuperPause) return@runOnUiThread
                isSuperPause = true
                super@YoGLSurfaceView.onPause()
            }
        }
    }

    init {

        val SDK_INT = android.os.Build.VERSION.SDK_INT
        var avoidGl = false
        // On API 19 devices whose model name starts with this text, the custom ContextFactory is
        // skipped; both branches request OpenGL ES 2.
        if (SDK_INT == 19 && android.os.Build.MODEL.indexOf("Samsung Galaxy Tab") == 0) {
            avoidGl = true
        }
        if (SDK_INT > 18 && !avoidGl) {
            setEGLContextClientVersion(2)
            setEGLContextFactory(ContextFactory())
        } else {
            setEGLContextClientVersion(2)
        }

        renderer.frameSignal.addListener(onPausedRender)
        renderer.createdSignal.addListener(onGlSurfaceCreatedHandler)
        try {
            // RGBA 8 bits each and stencil 1; only this model asks for a 16-bit depth buffer.
            // GLSurfaceView needs the chooser set before setRenderer, and a failure is only
            // logged.
            if (Build.MODEL == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (e: Exception) {
            AppLog.error(e)
        }

        setRenderer(renderer)
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY

        if (AppLog.isPreserveEglContextOnPause) {
            setPreserveEGLContextOnPause(true)
        }

        simpleGestureDetector = GestureDetectorCompat(
            c, object : GestureDetector.SimpleOnGestureListener() {
                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                    val timestamp = System.currentTimeMillis()
                    // A null first event ends the scroll unhandled. The copies outlive this
                    // callback and are recycled on the GL thread after dispatch.
                    val e1copy = MotionEvent.obtain(e1 ?: return false)
                    val e2copy = MotionEvent.obtain(e2)
                    val event = ScrollEvent(
                        currentGlEvent ?: throw IllegalStateException("Required value was null."),
                        AndroidTouchEvent(e1copy, timestamp),
                        AndroidTouchEvent(e2copy, timestamp), distanceX, distanceY
                    )
                    // Scroll listeners always run on the GL thread, as do scale listeners.
                    queueEvent {
                        onGlScroll.dispatch(event)
                        e1copy.recycle()
                        e2copy.recycle()
                    }
                    return true
                }
            }
        )



        // the last argument of ScaleEvent is the phase: 0 scale, 1 begin, 2 end
        scaleGestureDetector = ScaleGestureDetector(c, object : ScaleGestureDetector.OnScaleGestureListener {

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val event = ScaleEvent(currentGlEvent ?: throw IllegalStateException("Required value was null."), detector.focusX, detector.focusY, detector.scaleFactor, 0)
                queueEvent { onGlScale.dispatch(event) }
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val event = ScaleEvent(currentGlEvent ?: throw IllegalStateException("Required value was null."), detector.focusX, detector.focusY, detector.scaleFactor, 1)
                queueEvent { onGlScale.dispatch(event) }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val event = ScaleEvent(currentGlEvent ?: throw IllegalStateException("Required value was null."), detector.focusX, detector.focusY, detector.scaleFactor, 2)
                queueEvent { onGlScale.dispatch(event) }
            }
        })

        // setQuickScaleEnabled exists from API 19; quick scale is turned off only when the
        // platform flag says so.
        if (Build.VERSION.SDK_INT >= 19 && !PlatformInfo.isQuickScaleEnabled) {
            scaleGestureDetector.setQuickScaleEnabled(false)
        }

    }

    /**
     * A place to dispose stuff.
     */
    fun dispose() {
        // The thread controller is disposed only if the surface was ever created. The listeners
        // are removed before renderer.dispose.
        if (isSurfaceCreated) {
            renderer.threadController.dispose(true)
        }
        doDispose()
        renderer.frameSignal.removeListener(onPausedRender)
        renderer.createdSignal.removeListener(onGlSurfaceCreatedHandler)
        renderer.dispose()
    }

    /**
     * Subclass disposing is done here
     */
    open protected fun doDispose() {
        // Override to dispose stuff
    }

    abstract protected fun doGlSurfaceCreated()

    /**
     * Override to perform some actions on onTouch event
     * @return true by default
     */
    protected open fun doTouchEvent(e: MotionEvent): Boolean {
        return true
    }



    /**
     * Logs that the activity has been resumed.
     */
    fun onAppActivityResume() {
        AppLog.log("AppGlSurface.onAppActivityResume()")
    }

    /**
     * When rendering is kept on pause, the real surface pause is deferred to onPausedRender.
     */
    override fun onPause() {
        isPaused = true
        if (AppLog.isKeepRenderingOnPause) {
            return
        }
        super.onPause()
    }

    override fun onResume() {
        if (isPaused) {
            isPaused = false
        }
        // If the surface was never paused, it is still running and calling super.onResume is
        // skipped.
        if (AppLog.isKeepRenderingOnPause && !isSuperPause) {
            // continue running
            return
        }
        super.onResume()
        isSuperPause = false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Must be called on the main thread; checkThread enforces this.
        Platform.getMainThreadController().checkThread()
        val timestamp = System.currentTimeMillis()
        // A copy is queued because the GL thread uses the event after this method returns; it is
        // recycled there after dispatch.
        val event = AndroidTouchEvent(MotionEvent.obtain(e), timestamp)
        currentGlEvent = event
        queueEvent(Runnable {
            if (renderer.stage == null) return@Runnable
            stage.dispatchEvent(event, timestamp)
            (event.nativeEvent as MotionEvent).recycle()
        })

        // Detectors are fed after currentGlEvent is updated, so any scroll or scale event built
        // now carries this touch.
        simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)
        val r = doTouchEvent(e);

        // Unlike the stage dispatch, onGlTouch listeners run synchronously on the main thread and
        // get the original event. The method returns whatever doTouchEvent returned.
        onGlTouch.dispatch(AndroidTouchEvent(e, System.currentTimeMillis()))
        return r
    }
}
