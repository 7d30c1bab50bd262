package yo.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.atlas.DisplayObjectDumper
import rs.lib.mp.task.failOnOtherThreadsThrow
import rs.lib.mp.task.forgetLoadsOfEndedTests
import rs.lib.mp.task.onGlThread
import rs.lib.mp.task.waitFor
import rs.lib.mp.task.waitForValue
import yo.app.landscape.catalog.airport.AirportLandscape
import yo.host.Host
import yo.lib.gl.stage.EglStandIn
import yo.lib.gl.stage.GlPause
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.server.YoServer

/**
 * The program's start: MainActivity comes up for a home location and shows MainFragment with the
 * landscape stage and the home location's weather. Run alone (README), it also writes a screenshot
 * to target/screen.png and prints the view tree, the stage's display tree and the stage's weather.
 * The weather comes from the stub server when it runs at YoServer.url, else from this test's own.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [EglStandIn::class, GlPause::class])
class StartTest {
    /**
     * Created only when the stub server is not up.
     */
    private var server: MockWebServer? = null

    @After
    fun tearDown() {
        server?.shutdown()
    }

    @Test
    fun mainActivityShowsStageOfHomeLocation() = failOnOtherThreadsThrow {
        forgetLoadsOfEndedTests()
        val manager = Host.geti().getModel().getLocationManager()
        manager.applyLocation(LocationInfo("2643743", 51.5085, -0.1257, 0f, "GB"))
        manager.commit()
        val stub = URL(YoServer.url)
        // A 200 ms connect to the stub's host and port tells whether it runs.
        val stubUp = runCatching { Socket().use { it.connect(InetSocketAddress(stub.host, stub.port), 200) } }.isSuccess
        if (!stubUp) {
            server = MockWebServer().apply {
                // Responses go out in request order: rain first, then snow.
                for (mode in listOf("rain", "snow", "snow")) enqueue(MockResponse().setBody("{\"weather\":{\"sky\":{\"clouds\":\"overcast\",\"precipitation\":{\"mode\":\"$mode\",\"intensity\":\"light\",\"value\":0.5}}}}"))
                start()
            }
            // Points the app at this test's server.
            YoServer.url = server!!.url("/").toString()
        }

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val (glView, yostage) = stageOf(activity)
        // Stage state is read on the GL thread.
        val (tree, weather) = onGlThread(glView::queueEvent) { DisplayObjectDumper.instance.dump(yostage) to yostage.model.momentModel.weather }
        assertTrue(yostage.landscape is SkyLandscape)
        // The landscape stage hangs under the renderer's root stage.
        assertTrue(yostage.parent === glView.renderer.stage)
        server?.let {
            // The first request asks for the home location's weather.
            assertTrue(it.takeRequest().path!!.contains("request=weather&location=2643743"))
            assertEquals("rain", weather.sky.precipitation.mode)
        }

        val root = activity.window.decorView
        // Bitmap.createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen ${root.width}x${root.height}, screenshot in target/screen.png")
        dump(root, "")
        println("Stage of ${yostage.model.momentModel.location.getCurrentPlace()}:\n$tree")
        println("Stage weather: $weather")

        // Left for the location screen and back, the home moved to Paris with the Airport landscape,
        // then the screen turned off and on: each return is on a new GL context, and the one stage
        // draws the home's landscape, its wind sock and its weather again.
        val textures = glView.renderer.textureManager
        val paris = LocationInfo("2988507", 48.8534, 2.3488, 0f, "FR")
        // The Airport id is the Sky landscape id with "sky" replaced by "airport".
        paris.setLandscapeId(SkyLandscape.ID.replace("sky", "airport"))
        repeat(2) {
            controller.pause()
            manager.applyLocation(paris)
            manager.commit()
            controller.resume()
            // Waits on the GL thread until textures have reloaded and the Airport landscape shows
            // its sock.
            waitFor { onGlThread(glView::queueEvent) { textures.getReloadTask()?.isFinished == true && yostage.landscapeOrNull is AirportLandscape && yostage.landscape.getView().parts.any { it.name == "sock" && it.isAttached } } }
        }
        // The returns left one YoStage, the same one, and no duplicate.
        assertEquals(listOf(yostage), onGlThread(glView::queueEvent) { glView.renderer.stage.children.filterIsInstance<YoStage>() })
        assertEquals("2988507", yostage.model.momentModel.location.getInfo()?.getId())
        server?.let {
            assertTrue(it.takeRequest().path!!.contains("location=2988507"))
            waitFor { onGlThread(glView::queueEvent) { yostage.model.momentModel.weather.sky.precipitation.mode == "snow" } }
        }
        // Each texture has its GL texture again or its bitmap back for it; the sock is drawn.
        waitFor { onGlThread(glView::queueEvent) { textures.registeredTextures.all { it.glTextureName != -1 || it.isReadyToCreateGlTexture } && textures.registeredTextures.any { it.name.endsWith("sock.png") && it.glTextureName != -1 } } }

        // Rotated, then left with Back: each stage goes with its view, on its GL thread.
        controller.recreate()
        // Recreating the activity disposes the old stage.
        assertTrue(yostage.isDisposed)
        val second = stageOf(controller.get()).second
        controller.get().finish()
        controller.pause().stop().destroy()
        assertTrue(second.isDisposed)
    }

    /** The resumed main screen's GL view, given its surface, and its stage once it holds its landscape and weather. */
    private fun stageOf(activity: MainActivity): Pair<MainGlView, YoStage> {
        // Runs pending main-looper work so the fragment is attached and resumed.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag(MainFragment.TAG) as MainFragment
        assertTrue(fragment.isResumed)
        val glView = checkNotNull(fragment.glView)
        // Gives the GL view a surface of its own size.
        EglStandIn.showSurface(glView, glView.width, glView.height)
        // Polls until the stage exists and has a landscape and a cloud value.
        return glView to waitForValue { glView.starter.yostage?.takeIf { onGlThread(glView::queueEvent) { it.landscapeOrNull != null && it.model.momentModel.weather.sky.clouds.value != null } } }
    }

    private fun dump(view: View, indent: String) {
        // Hidden views are skipped with their children.
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName} ${view.width}x${view.height}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
