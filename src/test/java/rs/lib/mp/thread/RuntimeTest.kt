/*
 * Checks event signals, GL thread controllers, the Ticker and ThreadJob under Robolectric. The
 * signal tests record each listener call in a log and compare the order, covering removal,
 * clearing and re-dispatch from inside a listener. The controller tests post work and learn which
 * thread ran it through glThreadOf, which blocks up to 5 s on a latch. The Ticker and ThreadJob
 * tests advance the main looper's clock with idleFor and count runs after each step.
 */
package rs.lib.mp.thread

import android.opengl.GLSurfaceView
import android.os.Looper
import k.a.glthread.GLSurfaceViewThreadController
import k.a.glthread.GLWallpaperEngineThreadController
import k.a.glthread.GLWallpaperService
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.Task
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.time.Ticker
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
    /**
     * Advances the main looper's clock by ms and runs whatever falls due in that span.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun signalCallsListenersFunctionsAndOnceAndHandlesRemovalDuringDispatch() {
        val signal = EventSignal<String>()
        val log = mutableListOf<String>()
        val f: (String) -> Unit = { log.add("f$it") }
        lateinit var second: EventListener<String>
        val first = object : EventListener<String> {
            override fun onEvent(value: String?) {
                log.add("a$value")
                // Removing second during dispatch keeps it out of this dispatch too, so no b1
                // appears.
                signal.remove(second)
            }
        }
        second = object : EventListener<String> {
            override fun onEvent(value: String?) { log.add("b$value") }
        }
        signal.add(first)
        signal.add(second)
        signal.add(f)
        // A once listener runs for the first dispatch only: o1, but no o2.
        signal.once { log.add("o$it") }
        signal.dispatch("1")
        signal.remove(f)
        signal.dispatch("2")
        // Trace: dispatch 1 gives a1, f1 and o1 in the order they were added; dispatch 2 reaches
        // only first, since f was removed and the once listener dropped itself.
        assertEquals(listOf("a1", "f1", "o1", "a2"), log)

        log.clear()
        signal.add(object : EventListener<String> {
            // Empties the signal in the middle of dispatch; first has already logged a3, and
            // hasListeners is false afterwards.
            override fun onEvent(value: String?) { signal.clear() }
        })
        signal.add(second)
        signal.dispatch("3")
        assertEquals(listOf("a3"), log)
        assertFalse(signal.hasListeners())
    }

    @Test
    fun signalDispatchedAgainFromAListenerStillReachesEveryListener() {
        val signal = EventSignal<String>()
        val log = mutableListOf<String>()
        signal.once { log.add("o$it") }
        // The nested dispatch of 2 runs fully (b2, c2) before the outer dispatch goes on to c1;
        // the once listener is already gone by then, so no o2 appears.
        signal.add { v: String -> log.add("b$v"); if (v == "1") signal.dispatch("2") }
        signal.add { v: String -> log.add("c$v") }
        signal.dispatch("1")
        assertEquals(listOf("o1", "b1", "b2", "c2", "c1"), log)
    }

    /**
     * Draws nothing; these tests only need a GL thread to exist.
     */
    private val renderer = object : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {}
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}
        override fun onDrawFrame(gl: GL10?) {}
    }

    /**
     * onCreateEngine isn't used: the test builds Engine itself, and its init registers the surface
     * holder and renderer.
     */
    class WallpaperService : GLWallpaperService() {
        inner class Engine(renderer: GLSurfaceView.Renderer) : GLWallpaperEngine() {
            init {
                onCreate(surfaceHolder)
                setRenderer(renderer)
            }
        }

        override fun onCreateEngine() = throw UnsupportedOperationException()
    }

    private fun glThreadOf(post: (() -> Unit) -> Unit): Thread {
        val threads = mutableListOf<Thread>()
        val latch = CountDownLatch(1)
        post { threads.add(Thread.currentThread()); latch.countDown() }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        // The list carries the thread out of the posted lambda, and the latch makes the read wait
        // until the lambda has run.
        return threads[0]
    }

    @Test
    fun wallpaperEngineControllerRunsWorkOnTheEnginesGlThread() {
        val service = Robolectric.setupService(WallpaperService::class.java)
        val engine = service.Engine(renderer)
        val controller = GLWallpaperEngineThreadController(engine)
        val thread = glThreadOf { f -> controller.post(Task { f() }) }
        // The engine's work runs on a thread named GLThread…, and a Task and a plain lambda both
        // run on that same thread.
        assertTrue(thread.name.startsWith("GLThread"))
        assertTrue(thread === glThreadOf { f -> controller.post { f() } })
    }

    @Test
    fun glSurfaceViewControllerRunsWorkOnTheViewsGlThreadAndDropsItAfterDispose() {
        val view = GLSurfaceView(RuntimeEnvironment.getApplication())
        view.setRenderer(renderer)
        val controller = GLSurfaceViewThreadController(view)
        val thread = glThreadOf { f -> controller.post(Task { f() }) }
        assertNotSame(Thread.currentThread(), thread)
        assertTrue(thread.name.startsWith("GLThread"))
        assertTrue(thread === glThreadOf { f -> controller.post { f() } })

        controller.dispose()
        val late = CountDownLatch(1)
        controller.post { late.countDown() }
        // After dispose, posted work doesn't run within 200 ms.
        assertFalse(late.await(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun tickerFiresAfterDelayForItsRepeatCountAndSkipsPausedTime() {
        // Fires 100 ms after start, as the checks below show, and stops after 2 ticks.
        val ticker = Ticker(100, 2)
        var ticks = 0
        ticker.onTick.add { ticks++ }
        ticker.start()
        idleFor(90)
        assertEquals(0, ticks)
        ticker.isPaused = true
        // Paused time doesn't count: 90 ms before the pause plus 30 ms after makes 120 ms ≥ 100,
        // enough for the first tick.
        idleFor(200)
        assertEquals(0, ticks)
        ticker.isPaused = false
        idleFor(30)
        assertEquals(1, ticks)
        // delta covers only running time, about 120 ms here, not the 320 ms that would include the
        // pause.
        assertTrue(ticker.delta >= 100f && ticker.delta < 140f)
        idleFor(500)
        assertEquals(2, ticks)
        // After its second tick the ticker stops by itself; reset and start allow one more run.
        assertFalse(ticker.isRunning)
        ticker.reset()
        ticker.start()
        idleFor(120)
        assertEquals(3, ticks)
    }

    @Test
    fun jobRunsOnceForManyInvalidationsOnlyWhileStarted() {
        var runs = 0
        lateinit var job: ThreadJob
        job = ThreadJob(Task {
            // The job still counts as invalid while it runs, and the invalidation in the first run
            // brings exactly one more run.
            runs++
            assertTrue(job.isInvalid())
            if (runs == 1) job.invalidate()
        }, "test")
        job.invalidate()
        idleFor(10)
        // Invalidating before start doesn't run the job.
        assertEquals(0, runs)
        job.start()
        job.request()
        job.invalidate()
        idleFor(10)
        // request and invalidate together give one run, and the re-invalidation inside it gives a
        // second: 2 runs.
        assertEquals(2, runs)
        assertFalse(job.isInvalid())
        job.invalidate()
        // cancel drops the pending invalidation, so no third run follows.
        job.cancel()
        idleFor(10)
        assertEquals(2, runs)
    }
}
