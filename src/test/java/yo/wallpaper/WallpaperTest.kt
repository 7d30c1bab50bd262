/*
 * Runs `LandscapeWallpaperService` under Robolectric with EGL and GL-pause shadows. It sets a home
 * location whose landscape differs from the wallpaper's own landscape setting, and a mock server
 * answers every request with clear weather. An engine is brought up on a visible surface, and the
 * test checks which landscape it shows, that hiding and showing pause and resume the same stage,
 * and that home weather arrives. Stage state is read on the GL thread through
 * `onGlThread(engine::queueEvent)`. The test ends by destroying several freshly shown engines one
 * after another.
 */
package yo.wallpaper

import android.graphics.PixelFormat
import com.android.internal.view.BaseSurfaceHolder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.atlas.DisplayObjectDumper
import rs.lib.mp.task.failOnOtherThreadsThrow
import rs.lib.mp.task.forgetLoadsOfEndedTests
import rs.lib.mp.task.onGlThread
import rs.lib.mp.task.waitFor
import rs.lib.mp.task.waitForValue
import yo.host.Host
import yo.lib.gl.stage.EglStandIn
import yo.lib.gl.stage.GlPause
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.server.YoServer
import yo.wallpaper.settings.WallpaperSettings

/**
 * The live wallpaper under Robolectric, its host here (README): the service is created, an engine
 * on a surface made visible, hidden and visible again, then destroyed; it prints the stage tree.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EglStandIn::class, GlPause::class])
class WallpaperTest {
    @Test
    fun engineShowsWallpaperLandscapeAndPausesWhenHidden() = failOnOtherThreadsThrow {
        // Drops loads still pending from earlier tests.
        forgetLoadsOfEndedTests()
        val manager = Host.geti().getModel().getLocationManager()
        val home = LocationInfo("2643743", 51.5085, -0.1257, 0f, "GB")
        // The home landscape differs from the wallpaper setting below, so the check after the
        // engine starts shows which one the stage follows.
        home.setLandscapeId(SkyLandscape.ID.replace("sky", "village"))
        manager.applyLocation(home)
        manager.commit()
        WallpaperSettings.setLandscapeId(SkyLandscape.ID)
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Every request, whatever its path, gets the same clear-sky weather body.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{\"weather\":{\"sky\":{\"clouds\":\"clear\"}}}")
            }
            start()
        }
        val url = YoServer.url
        // The old address is kept and restored at the end of the test.
        YoServer.url = server.url("/").toString()

        val service = Robolectric.setupService(LandscapeWallpaperService::class.java)
        val (engine, yostage) = showEngine(service)
        // The stage holds the wallpaper's landscape setting, not the home location's landscape.
        assertEquals(SkyLandscape.ID, onGlThread(engine::queueEvent) { yostage.landscape.info?.id })
        println("Wallpaper stage:\n" + onGlThread(engine::queueEvent) { DisplayObjectDumper.instance.dump(yostage) })

        engine.onVisibilityChanged(false)
        // Hiding the engine stops the stage's play.
        assertTrue(onGlThread(engine::queueEvent) { !yostage.isPlay })
        println("Hidden: play=false")
        // Shown again on a new GL context: the one stage plays on, with the home's weather
        engine.onVisibilityChanged(true)
        assertTrue(onGlThread(engine::queueEvent) { yostage.isPlay })
        // Exactly one `YoStage` is among the renderer's stage children, and it is the one created
        // first.
        assertEquals(listOf(yostage), onGlThread(engine::queueEvent) { engine.renderer.stage.children.filterIsInstance<YoStage>() })
        // Polls until the weather from the mock server has reached the stage's model.
        waitFor { onGlThread(engine::queueEvent) { yostage.model.momentModel.weather.sky.clouds.value == "clear" } }
        println("Visible: play=true")
        engine.onDestroy()
        // Destroying the engine disposes its stage.
        assertTrue(yostage.isDisposed)
        println("Destroyed")
        // Engines destroyed while they draw, one after another
        repeat(5) { showEngine(service).first.onDestroy() }
        service.onDestroy()
        server.shutdown()
        YoServer.url = url
    }

    /** A new engine of the service on a visible surface, with its stage once it holds its landscape. */
    private fun showEngine(service: LandscapeWallpaperService): Pair<LandscapeWallpaperService.LandscapeEngine, YoStage> {
        // The service's engine is cast to its concrete type, which gives access to its renderer
        // and starter.
        val engine = service.onCreateEngine() as LandscapeWallpaperService.LandscapeEngine
        val holder = engine.surfaceHolder
        engine.onCreate(holder)
        // Calls each registered surface callback, first creation and then a 480x800 RGBA_8888 size
        // change.
        for (callback in (holder as BaseSurfaceHolder).callbacks) {
            callback.surfaceCreated(holder)
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800)
        }
        engine.onVisibilityChanged(true)
        // Polls until the starter has a stage whose landscape, read on the GL thread, is set, then
        // returns the engine with that stage.
        return engine to waitForValue { engine.starter.yostage?.takeIf { onGlThread(engine::queueEvent) { it.landscapeOrNull != null } } }
    }
}
