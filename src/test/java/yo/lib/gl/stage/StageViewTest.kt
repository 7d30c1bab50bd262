package yo.lib.gl.stage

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
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.stage.sky.Sky
import yo.lib.gl.stage.sky.SkyPartBox
import yo.lib.gl.stage.sky.model.SkyModelDelta
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.moment.MomentModel
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class StageViewTest {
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

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After
    fun tearDown() {
        yostage.dispose()
        momentModel.dispose()
        renderer.threadController?.dispose()
    }

    @Test
    fun stageShowsSkyLandscapeAndPartsFollowModelWhileVisible() {
        var changes = 0
        yostage.onLandscapeChange.add { changes++ }
        yostage.setStubLandscape()
        yostage.apply()
        val landscape = yostage.landscape
        assertTrue(landscape is SkyLandscape)
        assertEquals(1, changes)
        assertEquals(800f, landscape.getView().width)

        val deltas = mutableListOf<YoStageModelDelta>()
        val part = object : StagePartBox(yostage) {
            override fun doStageChange(event: DeltaEvent) {
                deltas.add(event.data as YoStageModelDelta)
            }
        }
        yostage.addChild(part)
        yostage.model.requestDelta().light = true
        idle()
        assertTrue(deltas.single().light)
        part.isVisible = false
        yostage.model.requestDelta().light = true
        idle()
        assertEquals(1, deltas.size)
    }

    @Test
    fun skyPartsFollowStageModel() {
        val sky = Sky(yostage)
        val deltas = mutableListOf<SkyModelDelta>()
        val part = object : SkyPartBox(sky) {
            override fun doSkyChange(e: DeltaEvent) {
                deltas.add(e.data as SkyModelDelta)
            }
        }
        sky.addChild(part)
        yostage.addChild(sky)
        yostage.model.requestDelta().light = true
        idle()
        assertEquals(1, deltas.size)
        assertTrue(part.stageModel === yostage.model)
        yostage.model.requestDelta().all = true
        idle()
        assertTrue(deltas[1].all)
        sky.dispose()
        yostage.model.requestDelta().light = true
        idle()
        assertEquals(2, deltas.size)
    }
}
