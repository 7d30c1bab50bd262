/*
 * Runs SoundPlayer and SoundLoop on a SoundManager whose SoundPool is the RecordingSoundPool
 * shadow. The shadow writes each load, play, pause, resume and release to a shared calls list and
 * keeps the load listener, so a test fires load completion itself through loaded(). Expected
 * volumes combine the manager volume, the sound's volume clamped to 1 and the pan split between
 * left and right. setUp clears the shared lists and sets ContextHolder before the manager is
 * built.
 */
package rs.lib.mp.audio

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import lib.base.sound.SoundLoop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSoundPool
import rs.lib.mp.ContextHolder

/**
 * SoundPlayer and SoundLoop on a SoundPool shadow that records loads, plays, pauses and releases.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SoundPlayerTest.RecordingSoundPool::class])
class SoundPlayerTest {
    @Implements(SoundPool::class)
    class RecordingSoundPool : ShadowSoundPool() {
        @Implementation
        override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
            // Only a non-null listener is kept, so clearing the listener does not drop the one the
            // test needs.
            if (listener != null) loadListener = listener
        }

        @Implementation
        protected fun load(afd: AssetFileDescriptor?, priority: Int): Int {
            calls += "load"
            fds += afd
            return 1
        }

        @Implementation
        protected fun play(id: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float): Int {
            calls += "play $id $left $right $loop"
            return 1
        }

        @Implementation
        protected fun autoPause() { calls += "pause" }

        @Implementation
        protected fun autoResume() { calls += "resume" }

        @Implementation
        protected fun release() { calls += "release" }
    }

    companion object {
        /**
         * Companion lists are shared by the shadow and the test and are cleared in setUp before
         * each test.
         */
        val calls = mutableListOf<String>()
        val fds = mutableListOf<AssetFileDescriptor?>()
        lateinit var loadListener: SoundPool.OnLoadCompleteListener
    }

    private lateinit var manager: SoundManager

    @Before
    fun setUp() {
        calls.clear()
        fds.clear()
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        manager = SoundManager(RuntimeEnvironment.getApplication(), "sounds")
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Reports sample 1 as loaded with status 0.
     */
    private fun loaded() = loadListener.onLoadComplete(null, 1, 0)

    @Test
    fun playerPlaysFollowsVolumePausesAndDisposes() {
        val player = SoundPlayer(manager)
        player.play("yolib/ocean.ogg", 1.5f, 0.5f, 0)
        idle()
        assertFalse(fds[0]!!.parcelFileDescriptor.fileDescriptor.valid()) // closed once loaded
        loaded() // played once loaded, volume clamped to 1, pan 0.5 -> 1/4 left, 3/4 right
        manager.setVolume(0f)
        player.play("yolib/ocean.ogg", 1f, 0f, 0) // silent at volume 0
        idle()
        manager.setVolume(0.5f)
        // Manager volume 0.5 with pan 0 gives 0.25 on each side, as the expected list shows.
        player.play("yolib/ocean.ogg", 1f, 0f, -1)
        idle()
        player.setPaused(true)
        idle()
        player.setPaused(false)
        idle()
        player.dispose()
        idle()
        // After dispose this adds no entry to the list.
        manager.setVolume(1f)
        // The play made at volume 0 leaves no play entry.
        assertEquals(listOf("load", "play 1 0.25 0.75 0", "pause", "resume", "play 1 0.25 0.25 -1",
            "pause", "resume", "pause", "release"), calls)
    }

    @Test
    fun soundLoopLoopsWhilePlayingAndEnabled() {
        val loop = SoundLoop(manager, "rain.ogg")
        loop.setVolume(0.6f)
        // While disabled, playing loads nothing; the first load comes only after enabling.
        loop.setEnabled(false)
        loop.setPlaying(true)
        idle()
        loop.setEnabled(true)
        idle()
        loaded()
        // Volume 0.6 centred gave 0.3 per side; after this change the list shows pause, release
        // and a new load, then volume 1 gives 0.5 per side.
        loop.setVolume(1f)
        idle()
        loaded()
        loop.dispose()
        idle()
        assertEquals(listOf("load", "play 1 0.3 0.3 -1", "pause", "release", "load", "play 1 0.5 0.5 -1",
            "pause", "release"), calls)
    }
}
