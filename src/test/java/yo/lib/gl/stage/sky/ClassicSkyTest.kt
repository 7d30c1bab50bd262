/*
 * Runs landscapes on a test stage and checks that their display tree follows the stage model. Sky,
 * stars, sun, clouds and precipitation sheets change as `setWeather` sets the time and weather. A
 * `LandscapeView` starts its parts only after their preload and stops feeding them model changes
 * once the landscape is replaced. `setUp` calls `decodeOnce` before each test, and the stage is
 * disposed after each test.
 */
package yo.lib.gl.stage.sky

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.DisplayObjectDumper
import rs.lib.mp.task.TestStage
import rs.lib.mp.task.decodeOnce
import rs.lib.mp.task.runTasks
import weather.moment.MomentWeather
import rs.lib.mp.task.Task
import yo.lib.gl.stage.YoStageLandscapeSelectTask
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClassicSkyTest {
    /**
     * Location, moment model and stage all come from one `TestStage`, so the weather set on the
     * location reaches this stage.
     */
    private val stage = TestStage(requestRender = false)
    private val location = stage.location
    private val momentModel = stage.momentModel
    private val yostage = stage.yostage

    @Before
    fun setUp() {
        decodeOnce()
    }

    @After
    fun tearDown() {
        stage.dispose()
    }

    /**
     * Sets the moment's time and notifies it, then replaces the weather. The 100 ms idle delivers
     * the model's batched delta, and `updateTransform` lays the tree out before visibility and
     * sizes are read.
     */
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

    /**
     * True if `o` is visible and is either named `name` or a container with such a descendant,
     * itself shown. An invisible ancestor therefore hides its whole subtree.
     */
    private fun shown(o: DisplayObject, name: String): Boolean =
        o.isVisible && (o.name == name || o is DisplayObjectContainer && o.children.any { shown(it, name) })

    @Test
    fun skyAndCoverFollowTheModel() {
        // As the main screen selects the home location's landscape
        runTasks(YoStageLandscapeSelectTask(yostage, SkyLandscape.ID))
        val landscapeView = yostage.landscape.getView()
        // The landscape view is preloaded before its sky view is read.
        runTasks(landscapeView.requestPreloadTask())
        val sky = landscapeView.skyPart.skyView

        // At this time the sky is night: stars are shown and the sun is not.
        setWeather("2024-01-15T21:00:00Z", "clear")
        println(DisplayObjectDumper.instance.dump(yostage))
        assertTrue(shown(sky, "star"))
        assertFalse(shown(sky, "sun"))
        assertEquals(801f, sky.width)

        setWeather("2024-06-15T09:00:00Z", "overcast")
        assertFalse(shown(sky, "star"))
        assertTrue(shown(sky, "sun"))
        assertTrue(shown(sky, "overcast"))
        // An overcast sky holds 10 cumulus clouds.
        assertEquals(10, sky.cloudsBox.cumulusClouds.children.size)

        setWeather("2024-06-15T09:00:00Z", "overcast", "rain", "light")
        val rain = landscapeView.precipiBox!!.rainBox.sheet
        assertTrue(shown(landscapeView, "rainSheet"))
        // Light rain gives density 0.3 and 60 children in the rain sheet.
        assertEquals(0.3f, rain.density)
        assertEquals(60, rain.children.size)

        setWeather("2024-06-15T09:00:00Z", "overcast", "snow", "heavy")
        println(DisplayObjectDumper.instance.dump(landscapeView.precipiBox!!))
        // Switching the precipitation mode to snow hides the rain sheet, and heavy snow puts 200
        // children in the snow sheet.
        assertFalse(shown(landscapeView, "rainSheet"))
        assertTrue(shown(landscapeView, "snowSheet"))
        assertEquals(200, landscapeView.precipiBox!!.snowBox.sheet!!.children.size)
    }

    @Test
    fun viewStartsItsPartsAfterTheirPreloadBehindTheSkyAndFeedsThemWhileAttached() {
        // A bare `Task` serves as the preload, so `doStart` can check that it finished before the
        // part started.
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
        // The custom part is placed between the sky and the precipitation box.
        assertEquals(listOf("ClassicSky", "flag", "precipi"), landscape.getView().children.map { it.name })

        // A requested delta reaches the attached part once the main looper runs.
        yostage.model.requestDelta().light = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deltas.size)
        // Replacing the landscape with the stub detaches the part and clears its `dob`, so the
        // next delta is not delivered and the count stays 1.
        yostage.setStubLandscape()
        assertTrue(part.dob == null)
        yostage.model.requestDelta().light = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deltas.size)
    }
}
