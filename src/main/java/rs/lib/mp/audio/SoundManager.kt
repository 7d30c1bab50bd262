/*
 * Holds the system AudioManager and an assets path, and keeps a volume level that starts at 1 and
 * announces its changes through volumeChanged.
 */
package rs.lib.mp.audio

import android.content.Context
import android.media.AudioManager
import rs.lib.mp.event.EventSignal

class SoundManager constructor(context: Context, assetsPath: String) {

    val assetsPath: String
    var audioManager: AudioManager
        private set
    @JvmField var volumeChanged = EventSignal<Any>()


    init {
        this.assetsPath = assetsPath
        audioManager = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    }

    fun release() {
    }

    fun getVolume() :Float{
        return volume
    }
    /**
     * Setting the current value again dispatches nothing; any other value fires volumeChanged with
     * null data.
     */
    fun setVolume(value: Float) {
        if (this.volume == value) return
        this.volume = value
        this.volumeChanged.dispatch(null)

    }

    private var volume: Float = 1f
}
