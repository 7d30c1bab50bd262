package yo.lib.gl.effects.water.real

import lib.base.sound.SoundLoop
import rs.lib.mp.audio.SoundManager

/**
 * The surf of ocean water, looping while its landscape plays.
 */
class OceanSoundController(soundManager: SoundManager) {
    private val loop = SoundLoop(soundManager, "yolib/ocean.ogg")

    /**
     * Starts or stops the surf loop with the landscape's play state.
     */
    fun setPlay(play: Boolean) = loop.setPlaying(play)

    fun dispose() = loop.dispose()
}
