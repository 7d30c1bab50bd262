/*
 * Robolectric tests with native graphics for landscape effects on a TestStage: the airport
 * windsock, the americana flag, the ocean's water layer and the particle manager's cap. Each test
 * builds or selects a landscape on the shared yostage, runs its preload and then changes the
 * weather or location. The test moves time forward itself, by idling the main looper and ticking
 * the Platform thread controller, or by calling the renderer's onDrawFrame directly. The stage is
 * disposed after every test.
 */
package yo.lib.gl.effects

import app.texture.BitmapTexture
import android.os.Looper
import android.view.MotionEvent
import k.a.graphics.AndroidTouchEvent
import k.a.graphics.StageBase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.Platform
import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.MovieClip
import rs.lib.mp.task.TestStage
import rs.lib.mp.task.decodeOnce
import rs.lib.mp.task.runTasks
import rs.lib.mp.task.waitFor
import weather.moment.MomentWeather
import yo.lib.gl.effects.flag.FlagPart
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.YoStageLandscapeSelectTask
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.ParticleManager
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.mp.model.location.LocationInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EffectsTest {
    /**
     * With requestRender set to false, the tests step the frames themselves through frames() and
     * onDrawFrame.
     */
    private val stage = TestStage(requestRender = false)
    private val location = stage.location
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
     * Moves the main looper clock forward by ms and runs the work that falls due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Frames of the stage's thread over [ms]. */
    private fun frames(ms: Long) = repeat((ms / 16).toInt()) {
        // Runs (ms / 16) frames, each one 16 ms of looper time plus one controller tick. 2000 ms
        // gives 125 frames, and 300 ms gives 18 because the division truncates.
        idle(16)
        Platform.getThreadController().tick()
    }

    @Test
    fun airportWindSockTurnsAndPlaysWithTheWeathersWind() {
        // The landscape id is made by replacing "sky" in SkyLandscape.ID with "airport"; the ocean
        // and americana ids below are made the same way.
        val info = LandscapeInfoCollection.get(SkyLandscape.ID.replace("sky", "airport"))!!
        val landscape = info.landscapeClass!!.newInstance()
        landscape.init(yostage, info)
        yostage.setLandscape(landscape)
        // The preload runs to the end, so the parts' content exists before the sock is looked up.
        runTasks(landscape.getView().requestPreloadTask())
        // The sock clip is the first child of the content container of the single part named
        // "sock".
        val sock = landscape.getView().parts.single { it.name == "sock" }.getContentContainer().getChildAt(0) as MovieClip
        // With no wind set, the sock hangs at π/2, within 0.01.
        assertEquals(Math.PI / 2, sock.rotation.toDouble(), 0.01)

        // Wind of 8 from 90°.
        location.setWeather(MomentWeather().apply { wind.speed.value = 8f; wind.direction.value = 90f })
        val frame = sock.currentFrame
        frames(2000)
        // Lifting toward horizontal, the clip playing, and still when the stage stops playing
        assertTrue(sock.rotation < Math.PI / 2 - 0.001)
        assertNotEquals(frame, sock.currentFrame)
        yostage.isPlay = false
        val stopped = sock.currentFrame
        frames(300)
        // After play stops, 18 more frames leave the clip on the same frame.
        assertEquals(stopped, sock.currentFrame)
    }

    @Test
    fun americanaFlagShowsTheLocationsCountryAndReloadsWhenItChanges() {
        // The country code picks the texture: GB gives "flag/256/gb.png", and FR and JP below give
        // fr and jp.
        location.select(LocationInfo("london", 51.5, -0.12, 0f, "GB"))
        val info = LandscapeInfoCollection.get(SkyLandscape.ID.replace("sky", "americana"))!!
        val landscape = info.landscapeClass!!.newInstance()
        landscape.init(yostage, info)
        yostage.setLandscape(landscape)
        runTasks(landscape.getView().requestPreloadTask())
        val part = landscape.getView().parts.single { it.name == "flag" } as FlagPart
        val path = { (part.flag?.texture?.baseTexture as BitmapTexture?)?.path }
        assertEquals("flag/256/gb.png", path())

        location.select(LocationInfo("paris", 48.85, 2.35, 1f, "FR"))
        // A new location reloads the flag asynchronously, so the test waits for the new path.
        waitFor { path() == "flag/256/fr.png" }
        // The content container holds two children after the change.
        assertEquals(2, part.getContentContainer().children.size)

        // Attached again while its load runs, the part leaves the flag to the load's end
        location.select(LocationInfo("tokyo", 35.68, 139.69, 9f, "JP"))
        // Detaching and attaching while the Tokyo load is still running leaves flag null right
        // after attach. The running load then sets the jp flag.
        landscape.detach()
        landscape.attach(info)
        assertNull(part.flag)
        waitFor { path() == "flag/256/jp.png" }
        assertEquals(2, part.getContentContainer().children.size)
    }

    @Test
    fun waterLandscapeCarriesItsWaterLayerThatFollowsTheSkyAndTakesATouch() {
        // The ocean landscape is selected through YoStageLandscapeSelectTask.
        runTasks(YoStageLandscapeSelectTask(yostage, SkyLandscape.ID.replace("sky", "ocean")))
        val land = yostage.landscape.getView().land!!
        // single() requires exactly one WaterLayer among the land's children.
        val water = land.children.filterIsInstance<WaterLayer>().single()
        // The frame draws the view into the screen texture, then the water over it
        stage.renderer.onDrawFrame(null)
        // GL setup happens during the first drawn frame.
        assertTrue(water.isGlInitialized)

        location.setWeather(MomentWeather().apply { wind.speed.value = 10f })
        frames(100)
        // Wind speed reaches the shader parameters, in slot 2, as
        // WaterLayer.normalizeWindSpeed(10f).
        assertEquals(WaterLayer.normalizeWindSpeed(10f), water.params[2])

        // Builds a MotionEvent with the given number of pointers, at x = 400 + index and y = 550,
        // and dispatches it to the stage. It returns the event so the test can read its target and
        // handled flag.
        val touch = { action: Int, pointers: Int ->
            val props = Array(pointers) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 400f + it; y = 550f } }
            AndroidTouchEvent(MotionEvent.obtain(0, 0, action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0), 0)
                .also { (yostage.stage as StageBase).dispatchEvent(it, 0) }
        }
        val down = touch(MotionEvent.ACTION_DOWN, 1)
        // A single-finger down at that point goes to the water, which handles it.
        assertSame(water, down.target)
        assertTrue(down.handled)
        // A second finger is not the water's
        assertFalse(touch(MotionEvent.ACTION_MOVE, 2).handled)

        // Off the stage it no longer follows the landscape's play
        land.removeChild(water)
        // Once removed from the land, the water no longer listens to the landscape's onPlayChange.
        assertFalse(yostage.landscape.onPlayChange.hasListeners())
    }

    @Test
    fun waterLayerGoesWithItsLandscapeAndReleasesItsRipples() {
        runTasks(YoStageLandscapeSelectTask(yostage, SkyLandscape.ID.replace("sky", "ocean")))
        val water = yostage.landscape.getView().land!!.children.filterIsInstance<WaterLayer>().single()
        stage.renderer.onDrawFrame(null)
        val cache = stage.renderer.textureCache
        // Asks the renderer's texture cache for the interactive spring shader compiled with the
        // RAIN define.
        val spring = { cache.acquireProgram(Platform.getContext(), stage.renderer, "water/shaders/interactive_spring.glsl", setOf("RAIN")) }
        // Acquires and releases the program once, to hold a reference for the identity check at
        // the end.
        val program = spring().also { cache.releaseProgram(it) }
        // Turned off after init, the interactive water still has its ripples to release
        water.showInteractiveWater = false
        // Replacing the ocean with the stub landscape disposes the water layer.
        yostage.setStubLandscape()
        assertTrue(water.isDisposed)
        // Asking again gives a different program object, so the cache no longer holds the one
        // taken before.
        assertNotSame(program, spring())
    }

    @Test
    fun particlesPastTheCapFadeOutAndTheirEmptyContainerGoes() {
        val landscape = Landscape()
        landscape.init(yostage, LandscapeInfo("test"))
        val view = LandscapeView(landscape)
        val manager = ParticleManager(view)
        // A cap of 1 puts the first particle over the limit as soon as a second one is added.
        manager.maxParticleCount = 1
        val container = DisplayObjectContainer().apply { name = ParticleManager.PARTICLE_CONTAINER_NAME }
        view.addChild(container)
        val first = DisplayObject()
        container.addChild(first)
        manager.add(first)
        // The first particle moved on to a container the manager never saw
        val other = DisplayObjectContainer().apply { name = ParticleManager.PARTICLE_CONTAINER_NAME }
        // Moving `first` into `other` changes its parent, though the manager was never told of
        // `other`.
        view.addChild(other)
        other.addChild(first)
        val second = DisplayObject()
        container.addChild(second)
        manager.add(second)

        val ticker = yostage.model.ticker30
        // With a delta of 500 per tick, one tick takes the oldest particle from alpha 1 to 0.5.
        // The second tick removes it.
        ticker.delta = 500f
        ticker.onTick.dispatch(null)
        assertEquals(0.5f, first.alpha)
        // The particle within the cap keeps full alpha.
        assertEquals(1f, second.alpha)
        ticker.onTick.dispatch(null)
        assertNull(first.parent)
        // `other` is left empty and is removed from the view. The original container still holds
        // `second` and stays.
        assertFalse(view.children.contains(other))
        assertTrue(view.children.contains(container))
        manager.dispose()
    }
}
