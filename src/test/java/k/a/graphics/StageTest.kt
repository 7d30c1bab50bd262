/*
 * Covers the stage that GLSurfaceViewStage builds: frame drawing and its signals, frame pacing,
 * touch and key routing, render-to-texture sprites and shadows. It also covers movie clip
 * playback, container ordering, color transform composition, the dumper and the texture cache's
 * reference counts. GL calls go to a proxy that returns null and queued GL-thread work is dropped,
 * so only transforms and bookkeeping are checked. Probe records each transform it is drawn with
 * and every touch it takes, and positions are checked in clip space through it.
 */
package k.a.graphics

import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import k.a.glthread.GLSurfaceViewStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.graphics.GraphicsObject
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.DisplayObjectDumper
import rs.lib.mp.atlas.MovieClip
import rs.lib.mp.atlas.MovieClipPlayer
import rs.lib.mp.atlas.RectF
import rs.lib.mp.atlas.RenderEvent
import rs.lib.mp.atlas.TextureRegion
import rs.lib.mp.event.Event
import rs.lib.mp.gl.TextureCache
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class StageTest {
    /**
     * Every GL call returns null, so no drawing really happens.
     */
    private val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    private val view = object : GLSurfaceView(RuntimeEnvironment.getApplication()) {
        // Frames are drawn only when the test calls onDrawFrame.
        override fun getRenderMode() = RENDERMODE_WHEN_DIRTY
        // No GL thread here: work posted to it (texture reloads) is dropped
        override fun queueEvent(r: Runnable) {}
    }
    /**
     * Not started until start() gives it a created surface and a size.
     */
    private val renderer = GLSurfaceViewStage(view, "test")

    /** Records the transforms (to clip space) it is drawn with; takes touches in a 100x100 square. */
    private class Probe : GraphicsObject() {
        val drawn = mutableListOf<FloatArray>()
        val touches = mutableListOf<RenderEvent>()

        init {
            isInteractive = true
            hitRect = RectF(0f, 0f, 100f, 100f)
        }

        override fun doInit() {}
        // Stores a copy, so each record keeps the values it was drawn with.
        override fun doRender(transform: FloatArray) { drawn.add(transform.copyOf()) }
        override fun doMotion(e: RenderEvent) {
            touches.add(e)
            e.handled = true
        }
    }

    private fun start(): StageBase {
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 800, 600)
        // The stage exists only after the surface has been created.
        return renderer.stage as StageBase
    }

    @After
    fun tearDown() {
        // The GL controller was bound to this thread; the main thread's own takes over again
        renderer.threadController?.dispose()
    }

    @Test
    fun rendererBringsUpStageAndDrawsFrames() {
        val events = mutableListOf<String>()
        renderer.createdSignal.add { events.add("created") }
        renderer.drawnSignal.add { events.add("drawn") }
        renderer.listeners.add { events.add("listeners") }
        val stage = start()
        assertEquals(800, stage.width)
        // Only the created signal fires before any frame is drawn.
        assertEquals(listOf("created"), events)

        val box = DisplayObjectContainer()
        box.x = 5f
        box.alpha = 0.5f
        val probe = Probe()
        probe.x = 10f
        box.addChild(probe)
        stage.addChild(box)
        var before = 0
        renderer.beforeDrawCalls.add(Runnable { before++ })
        renderer.onDrawFrame(gl)
        assertEquals(1, before)
        // A frame fires drawnSignal before the listeners.
        assertEquals(listOf("created", "drawn", "listeners"), events)
        // x 15 of 800 in clip space
        assertEquals(15f / 400 - 1, probe.drawn.single()[12], 1e-6f)

        box.isVisible = false
        // 50 frames a second by default: each later frame waits out the rest of its 20 ms
        val start = System.currentTimeMillis()
        repeat(3) { renderer.onDrawFrame(gl) }
        // Two waits of 20 ms make 40, and 38 leaves slack for timer rounding.
        assertTrue(System.currentTimeMillis() - start >= 38)
        // The hidden box keeps its child from being drawn again.
        assertEquals(1, probe.drawn.size)

        // 10 frames a second: the next frame waits out the rest of its 100 ms
        renderer.setFrameRate(10)
        val t0 = System.currentTimeMillis()
        renderer.onDrawFrame(gl)
        renderer.onDrawFrame(gl)
        // One 100 ms wait lies between the two frames, and 90 leaves slack.
        assertTrue(System.currentTimeMillis() - t0 >= 90)
    }

    @Test
    fun touchReachesHitObjectAndKeysGoToSignalFirst() {
        val stage = start()
        val probe = Probe()
        probe.x = 10f
        stage.addChild(probe)
        // Down at 20,30 is 10,30 in the probe, which sits at x 10, so it falls inside its 100x100
        // hit area.
        val down = AndroidTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 30f, 0), 0)
        stage.dispatchEvent(down, 0)
        assertSame(probe, probe.touches.single().target)
        assertTrue(down.isDown)

        val miss = AndroidTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 500f, 30f, 0), 0)
        stage.dispatchEvent(miss, 0)
        assertEquals(1, probe.touches.size)
        // At 500 the touch is at 490 in the probe, outside its hit area, so the stage itself
        // becomes the target.
        assertSame(stage, miss.target)

        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        // With no handler, the key is not consumed.
        assertFalse(stage.onKeyEvent(key, 0))
        stage.keyEventSignal.add { (it as AndroidKeyEvent).consumed = true }
        // A signal handler that sets consumed makes onKeyEvent report the key as handled.
        assertTrue(stage.onKeyEvent(key, 0))
    }

    @Test
    fun textureSpriteShadowAndRenderTextureFollowTheRenderer() {
        val stage = start()
        val sprite = TextureSprite()
        sprite.scale = 0.5f
        stage.addChild(sprite)
        // The renderer's 800 width times the 0.5 scale gives 400.
        assertEquals(400, sprite.renderTexture.width)
        val overlay = Probe()
        sprite.overlayChild = overlay
        sprite.draw(renderer)
        // draw renders the overlay once and leaves the sprite out of its drawing state.
        assertEquals(1, overlay.drawn.size)
        assertFalse(sprite.isDrawing())
        renderer.onSurfaceChanged(gl, 1000, 600)
        // Resizing to 1000 gives 500, with a texture that is not yet uploaded.
        assertEquals(500, sprite.renderTexture.width)
        assertEquals(-1, sprite.renderTexture.glTextureName)
        sprite.dispose()
        // Disposing the sprite unregisters its render texture.
        assertFalse(renderer.textureManager.isRegistered(sprite.renderTexture))

        val shadow = ShadowedContainer()
        val content = Probe()
        content.y = 20f
        shadow.contentChild = content
        shadow.offsetY = 10f
        stage.addChild(shadow)
        renderer.onDrawFrame(gl)
        // Flipped and halved under the shadow's y of 5: 5 - 20 / 2 = -5 of 600 in clip space
        assertEquals(1 + 5f / 300, content.drawn.single()[13], 1e-6f)
        // No view matrix remains on the renderer after the frame.
        assertNull(renderer.viewMatrix)
    }

    @Test
    fun movieClipPlaysForwardBackAndLooped() {
        val clip = MovieClip(Array(4) { TextureRegion(null) })
        val player = MovieClipPlayer(clip)
        var edges = 0
        player.listener = MovieClipPlayer.Listener { edges++ }
        player.setFps(1000)
        val frames = mutableListOf<Int>()
        fun play(n: Int) {
            player.setPaused(false)
            repeat(n) {
                // Each 16 ms step advances exactly one frame, even at 1000 fps.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                frames.add(clip.currentFrame)
            }
        }
        play(5)
        // Without looping, forward play stops on the last frame, 3.
        assertEquals(listOf(1, 2, 3, 3, 3), frames)
        // On reaching the end frame, and again on stopping there
        assertEquals(2, edges)

        frames.clear()
        player.setForward(false)
        play(4)
        // Backward play from 3 stops at 0.
        assertEquals(listOf(2, 1, 0, 0), frames)

        frames.clear()
        player.setLoop(true)
        player.setForward(true)
        play(5)
        // Looped forward play wraps from 3 to 0.
        assertEquals(listOf(1, 2, 3, 0, 1), frames)

        frames.clear()
        player.setForward(false)
        play(3)
        // Looped backward play from 1 wraps from 0 to 3.
        assertEquals(listOf(0, 3, 2), frames)
        player.dispose()
        // Disposing the player disposes its clip.
        assertTrue(clip.isDisposed)
    }

    @Test
    fun containerMovesChildToEndAndComposesColorTransforms() {
        val box = DisplayObjectContainer()
        val a = Probe()
        val b = Probe()
        box.addChild(a)
        box.addChild(b)
        // a is moved rather than duplicated, and it ends up behind b.
        box.addChildAt(a, 2)
        assertEquals(listOf(b, a), box.children)

        box.colorTransform = floatArrayOf(1f, 1f, 1f, 0.5f, 0f, 0f, 0f, 0f)
        val inner = DisplayObjectContainer()
        inner.colorTransform = floatArrayOf(0.5f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        box.addChild(inner)
        // Recomputes the composite now that inner sits under box.
        inner.invalidateColorTransform()
        // Multipliers combine down the tree: red 1 × 0.5 = 0.5 from inner and alpha 0.5 × 1 = 0.5
        // from box, while the offsets stay 0.
        assertEquals(listOf(0.5f, 1f, 1f, 0.5f, 0f, 0f, 0f, 0f), inner.compositeColorTransform.toList())
    }

    @Test
    fun dumperWritesDegreesAndCacheCountsReferences() {
        val box = DisplayObjectContainer()
        box.name = "box"
        box.rotation = (Math.PI / 2).toFloat()
        // Rotation is held in radians, and π/2 is dumped as 90 degrees.
        assertTrue(DisplayObjectDumper.instance.dump(box).contains("angle=90.0"))

        val cache = TextureCache()
        val context = RuntimeEnvironment.getApplication()
        // A path with no file still yields a texture object.
        val a = cache.acquireTexture(context, "/missing.png", 0)
        assertSame(a, cache.acquireTexture(context, "/missing.png", 0))
        // Two acquires make two holds. The first release returns false, the second returns true
        // when the last hold goes, and a third finds nothing left to release.
        assertFalse(cache.releaseTexture(a))
        assertTrue(cache.releaseTexture(a))
        assertFalse(cache.releaseTexture(a))
    }
}
