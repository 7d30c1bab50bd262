package yo.lib.gl.stage.landscape

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * A landscape the program knows: id, where its files are, and its manifest; edits are gathered into one
 * LandscapeInfoDelta that apply() sends through onChange.
 */
class LandscapeInfo(val id: String) {
    val onChange = EventSignal<Event>()
    var localPath: String? = null
    var manifest: LandscapeManifest? = null
        set(value) {
            field = value
            invalidateAll()
        }
    private var delta: LandscapeInfoDelta? = null

    fun hasManifest(): Boolean = manifest != null

    fun requestDelta(): LandscapeInfoDelta = delta ?: LandscapeInfoDelta(this).also { delta = it }

    fun invalidateAll() {
        requestDelta().all = true
    }

    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.dispatch(DeltaEvent(Event.CHANGE, d))
    }

    override fun toString() = "LandscapeInfo(id=$id, localPath=$localPath)"

    companion object {
        fun isContentUrl(url: String) = url.startsWith("content://")
        fun isAssetsUrl(url: String) = url.startsWith("assets://")
    }
}

/**
 * What changed in a LandscapeInfo.
 */
class LandscapeInfoDelta(@JvmField val info: LandscapeInfo) {
    @JvmField var all = false
}

/**
 * The info deltas gathered by LandscapeInfoCollection between two change events, by landscape id.
 */
class LandscapeInfoCollectionDelta {
    @JvmField val deltas = HashMap<String, LandscapeInfoDelta>()

    fun put(id: String, delta: LandscapeInfoDelta) {
        deltas[id] = delta
    }
}
