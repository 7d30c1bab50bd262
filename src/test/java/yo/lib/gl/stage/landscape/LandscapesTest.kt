package yo.lib.gl.stage.landscape

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import k.a.glthread.GLSurfaceViewStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.task.runTasks
import yo.app.landscape.catalog.NativeLandscapeView
import yo.app.landscape.catalog.airport.AirportLandscape
import yo.lib.gl.stage.YoStage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.moment.MomentModel
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapesTest {
    private val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    private val view = object : GLSurfaceView(RuntimeEnvironment.getApplication()) {
        override fun getRenderMode() = RENDERMODE_WHEN_DIRTY
        override fun queueEvent(r: Runnable) {
            Handler(Looper.getMainLooper()).post(r)
        }
    }
    private val renderer = GLSurfaceViewStage(view, "test").apply {
        onSurfaceCreated(gl, object : EGLConfig() {})
        onSurfaceChanged(gl, 800, 600)
    }
    private val location = Location().apply { select(Location2("moscow", 55.75, 37.62, 3f, "ru")) }
    private val momentModel = MomentModel(location, "test")
    private val yostage = YoStage(momentModel, renderer, null).apply {
        (renderer.stage as DisplayObjectContainer).addChild(this)
        setSize(800f, 600f)
        model.apply()
    }

    @After
    fun tearDown() {
        yostage.dispose()
        momentModel.dispose()
        renderer.threadController?.dispose()
    }

    @Test
    fun catalogLandscapeShowsItsLandSizedByManifest() {
        // Registered at start (Host)
        val info = LandscapeInfoCollection.get("com.yowindow.airport")!!
        assertEquals("landscape/airport", info.localPath)
        assertEquals(7, LandscapeInfoCollection.get("com.yowindow.ocean")!!.getTrialDaysCounter())
        assertTrue(LandscapeInfo.isNative(info.id))
        val landscape = info.landscapeClass!!.newInstance()
        assertTrue(landscape is AirportLandscape)
        landscape.init(yostage, info)
        val landView = landscape.getView() as NativeLandscapeView
        runTasks(landView.landTask)
        yostage.setLandscapeOrNull(landscape)
        yostage.updateTransform()
        // 960x960 scaled to the width of 800, standing on the bottom
        assertTrue(landView.children.contains(landView.land))
        assertEquals(800f, landView.land.width * landView.land.scaleX, 0.01f)
        assertEquals(600f - 800f, landView.land.y, 0.01f)
    }
}
