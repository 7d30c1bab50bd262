package yo.lib.gl.stage.sky

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import k.a.glthread.GLSurfaceViewStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.DisplayObjectDumper
import rs.lib.mp.task.runTasks
import weather.moment.MomentWeather
import rs.lib.mp.task.Task
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.moment.MomentModel
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.Instant
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClassicSkyTest {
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

    @Before
    fun setUp() {
        // Decoding once here sets up native graphics on this thread before the loader threads
        val bytes = java.io.ByteArrayOutputStream()
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bytes)
        android.graphics.BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size())
    }

    @After
    fun tearDown() {
        yostage.dispose()
        momentModel.dispose()
        renderer.threadController?.dispose()
    }

    private fun setWeather(time: String, clouds: String, mode: String? = null, intensity: String? = null) {
        momentModel.moment.setGmt(Instant.parse(time).toEpochMilli())
        momentModel.moment.notifyChange()
        location.setWeather(MomentWeather().apply {
            sky.clouds.value = clouds
            sky.precipitation.mode = mode
            sky.precipitation.intensity = intensity
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        yostage.updateTransform()
    }

    private fun shown(o: DisplayObject, name: String): Boolean =
        o.isVisible && (o.name == name || o is DisplayObjectContainer && o.children.any { shown(it, name) })

    @Test
    fun skyAndCoverFollowTheModel() {
        yostage.setStubLandscape()
        val landscapeView = yostage.landscape.getView()
        runTasks(landscapeView.requestPreloadTask())
        val sky = landscapeView.skyPart.skyView

        setWeather("2024-01-15T21:00:00Z", "clear")
        println(DisplayObjectDumper.instance.dump(yostage))
        assertTrue(shown(sky, "star"))
        assertFalse(shown(sky, "sun"))
        assertEquals(801f, sky.width)

        setWeather("2024-06-15T09:00:00Z", "overcast")
        assertFalse(shown(sky, "star"))
        assertTrue(shown(sky, "sun"))
        assertTrue(shown(sky, "overcast"))
        assertEquals(10, sky.cloudsBox.cumulusClouds.children.size)

        setWeather("2024-06-15T09:00:00Z", "overcast", "rain", "light")
        val rain = landscapeView.precipiBox!!.rainBox.sheet
        assertTrue(shown(landscapeView, "rainSheet"))
        assertEquals(0.3f, rain.density)
        assertEquals(60, rain.children.size)

        setWeather("2024-06-15T09:00:00Z", "overcast", "snow", "heavy")
        println(DisplayObjectDumper.instance.dump(landscapeView.precipiBox!!))
        assertFalse(shown(landscapeView, "rainSheet"))
        assertTrue(shown(landscapeView, "snowSheet"))
        assertEquals(200, landscapeView.precipiBox!!.snowBox.sheet!!.children.size)
    }

    @Test
    fun viewStartsItsPartsAfterTheirPreloadBehindTheSkyAndFeedsThemWhileAttached() {
        val preload = Task()
        val deltas = mutableListOf<YoStageModelDelta>()
        val part = object : LandscapePart("flag") {
            override fun doCreatePreloadTask() = preload
            override fun doStart() = assertTrue(preload.isFinished)
            override fun doStageModelChange(delta: YoStageModelDelta) {
                deltas.add(delta)
            }
        }
        val landscape = Landscape()
        landscape.init(yostage, LandscapeInfo("test"))
        landscape.setView(LandscapeView(landscape))
        landscape.getView().addPart(part)
        yostage.setLandscape(landscape)
        runTasks(landscape.getView().requestPreloadTask())
        assertTrue(part.isAttached)
        assertEquals(listOf("ClassicSky", "flag", "precipi"), landscape.getView().children.map { it.name })

        yostage.model.requestDelta().light = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deltas.size)
        yostage.setStubLandscape()
        assertTrue(part.dob == null)
        yostage.model.requestDelta().light = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deltas.size)
    }
}
