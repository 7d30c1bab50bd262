package rs.lib.mp.task

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import k.a.glthread.GLSurfaceViewStage
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.atlas.DisplayObjectContainer
import yo.lib.gl.stage.YoStage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.MomentModel
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * An 800x600 YoStage at Moscow on a GL that draws nothing, its GL thread this test's main thread;
 * with [requestRender] false the view ignores render requests.
 */
class TestStage(requestRender: Boolean = true) {
    init {
        // Runs before the property initializers below, so stale loads are dropped before the stage
        // can start new ones.
        forgetLoadsOfEndedTests()
    }

    /**
     * Every GL call does nothing.
     */
    private val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    private val view = object : GLSurfaceView(RuntimeEnvironment.getApplication()) {
        override fun getRenderMode() = RENDERMODE_WHEN_DIRTY
        override fun requestRender() {
            if (requestRender) super.requestRender()
        }
        // Queued GL work goes to the main looper, making this test's main thread the GL thread.
        override fun queueEvent(r: Runnable) {
            Handler(Looper.getMainLooper()).post(r)
        }
    }
    val renderer = GLSurfaceViewStage(view, "test").apply {
        // The surface is created and sized 800x600 before the stage is built on it.
        onSurfaceCreated(gl, object : EGLConfig() {})
        onSurfaceChanged(gl, 800, 600)
    }
    val location = Location().apply { select(LocationInfo("moscow", 55.75, 37.62, 3f, "ru")) }
    val momentModel = MomentModel(location, "test")
    val yostage = YoStage(momentModel, renderer, null).apply {
        (renderer.stage as DisplayObjectContainer).addChild(this)
        setSize(800f, 600f)
        model.apply()
    }

    fun dispose() {
        // Torn down in reverse order of creation.
        yostage.dispose()
        momentModel.dispose()
        renderer.threadController?.dispose()
    }
}

/**
 * Decoding once here sets up the native graphics' JNI class table on this thread before
 * loader threads decode in parallel (setting it up from two threads at once aborts the VM).
 */
fun decodeOnce() {
    val bytes = java.io.ByteArrayOutputStream()
    android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bytes)
    android.graphics.BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size())
}
