package lib.base.sound

import rs.lib.mp.audio.SoundManager
import rs.lib.mp.audio.SoundPlayer

/**
 * Loops one asset sound at a volume and pan while it is playing and enabled, through a
 * SoundPlayer of its own that follows the SoundManager volume.
 */
class SoundLoop(private val manager: SoundManager, private val path: String) {
    /**
     * The caller's rank of this sound; SoundPlayer plays every sound at one priority.
     */
    @JvmField
    var priority = 0
    private var volume = 1f
    private var pan = 0f
    private var enabled = true
    private var playing = false
    private var player: SoundPlayer? = null

    /**
     * A new volume restarts a sounding loop, since a playing stream keeps its volume.
     */
    fun setVolume(value: Float) {
        // Skipping an unchanged value avoids restarting a loop that is already sounding.
        if (volume == value) return
        volume = value
        stop()
        update()
    }

    fun setPan(value: Float) {
        if (pan == value) return
        pan = value
        // As with volume, the stream is dropped and, if still due, played again with the new pan.
        stop()
        update()
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        update()
    }

    fun setPlaying(value: Boolean) {
        playing = value
        update()
    }

    fun dispose() {
        playing = false
        update()
    }

    private fun update() {
        if (!playing || !enabled) {
            stop()
        } else if (player == null) {
            // Made only when none exists, so repeated setPlaying(true) never starts a second
            // stream.
            player = SoundPlayer(manager).also { it.play(path, volume, pan, -1) }
        }
    }

    private fun stop() {
        player?.dispose()
        player = null
    }
}
