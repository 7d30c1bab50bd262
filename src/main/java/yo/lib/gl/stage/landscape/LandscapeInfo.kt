package yo.lib.gl.stage.landscape

import app.landscape.catalog.LandscapeCatalog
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
            // A new manifest marks the whole info changed; listeners learn of it on apply().
            invalidateAll()
        }
    private var delta: LandscapeInfoDelta? = null
    /** The class a native landscape is built from (catalog landscapes). */
    var landscapeClass: Class<Landscape>? = null
    /** Days a trial of this landscape lasts, -1 when it has none. */
    private var trialDaysCounter = -1
    /** When the landscape came to this device (ms); with isNew it marks fresh landscapes. */
    var timestamp = 0L
    var isNew = false
    private var defaultView: LandscapeViewInfo? = null

    fun setTrialDaysCounter(days: Int) {
        trialDaysCounter = days
    }

    fun getTrialDaysCounter() = trialDaysCounter

    fun hasManifest(): Boolean = manifest != null

    /**
     * One delta gathers every edit until apply().
     */
    fun requestDelta(): LandscapeInfoDelta = delta ?: LandscapeInfoDelta(this).also { delta = it }

    fun invalidateAll() {
        requestDelta().all = true
    }

    fun apply() {
        // With no edits since the last apply() nothing is sent.
        val d = delta ?: return
        // Cleared before dispatch, so edits made by listeners start a new delta.
        delta = null
        onChange.dispatch(DeltaEvent(Event.CHANGE, d))
    }

    /** The main view of the manifest, one LandscapeViewInfo kept while the manifest's main view stays. */
    fun getDefaultView(): LandscapeViewInfo {
        val m = checkNotNull(manifest).defaultView
        // Reused only while the manifest's defaultView is the same object; a new manifest gives a
        // new view info.
        defaultView?.let { if (it.manifest === m) return it }
        return LandscapeViewInfo(this).also { it.manifest = m; defaultView = it }
    }

    override fun toString() = "LandscapeInfo(id=$id, localPath=$localPath)"

    companion object {
        fun isContentUrl(url: String) = url.startsWith("content://")
        fun isAssetsUrl(url: String) = url.startsWith("assets://")
        fun isNative(id: String) = LandscapeCatalog.isNativeLandscapeId(id)
        /** A landscape of the server, "server/<serverId>". */
        fun isRemote(id: String) = id.startsWith("server/")
        fun isLocal(id: String) = id.startsWith("file://")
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
        // A later delta for the same id replaces the earlier one.
        deltas[id] = delta
    }
}
