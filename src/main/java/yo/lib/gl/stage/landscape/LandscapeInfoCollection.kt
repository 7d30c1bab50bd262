/*
 * Keeps a process-wide map from landscape id to LandscapeInfo and turns changes to those infos
 * into batched CHANGE events on onChange. put registers an info and subscribes onInfoChange to it.
 * Once initComplete has run, each added or changed info is recorded in a shared
 * LandscapeInfoCollectionDelta obtained through requestDelta. The first requestDelta of a batch
 * invalidates validateAction. Its validate step calls apply on every stored info, then clears the
 * delta and dispatches it. Before initialization, put and info changes record nothing.
 */
package yo.lib.gl.stage.landscape

import android.text.TextUtils
import rs.lib.AppLog
import rs.lib.mp.Debug
import rs.lib.mp.Task
import rs.lib.mp.Platform
import rs.lib.mp.thread.ThreadJob
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

object LandscapeInfoCollection {
    /**
     * Turns to true once initialization completes.
     */
    var isInitialized = false

    /**
     * Set only while applyInvalidInfos walks infoMap, so put and remove throw instead of altering
     * the HashMap mid-iteration.
     */
    private var debugInfoMapIterating = false
    private val infoMap = HashMap<String, LandscapeInfo>()
    /**
     * Receives one DeltaEvent per validate run that finds a pending delta, carrying every change
     * batched since the previous dispatch.
     */
    var onChange: EventSignal<Event> = EventSignal()

    /**
     * The action is used to grab the events from all infos and dispatch them in async way.
     */
    private val validateAction = ThreadJob(Task { validate() }, "LandscapeInfoCollection.validate()", Platform.threadController()).also { it.start() }
    private val onInfoChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val event = e as DeltaEvent
            val d = event.delta as LandscapeInfoDelta
            val id = checkNotNull(d.info.id)
            if (isInitialized) {
                // The delta is filled through a post to the thread controller rather than on the
                // calling thread, the same controller whose thread validate asserts.
                Platform.threadController().post { requestDelta().put(id, d) };
            }
        }
    }

    /**
     * The delta object accumulates changes in the collection
     */
    private var delta: LandscapeInfoCollectionDelta? = null

    /**
     * Performs pending maintenance synchronously
     */
    @JvmStatic
    fun apply() {
        Platform.getMainThread().assertThread()
        validateAction.apply()
    }

    @Synchronized
    private fun applyInvalidInfos() {
        Platform.getMainThread().assertThread()
        debugInfoMapIterating = true
        for (id in infoMap.keys) {
            val info = checkNotNull(infoMap.get(id))
            info.apply()
        }
        debugInfoMapIterating = false
    }

    @JvmStatic
    fun contains(info: LandscapeInfo): Boolean {
        return infoMap.get(info.id) != null
    }

    @JvmStatic
    @Synchronized
    operator fun get(landscapeId: String): LandscapeInfo? {
        return infoMap.get(landscapeId)
    }

    @JvmStatic
    @Synchronized
    fun put(info: LandscapeInfo?) {
        // Before initComplete, put may be called from any thread; afterwards only from the main
        // thread.
        if (isInitialized) Platform.getMainThread().assertThread()
        if (info == null) {
            AppLog.severe("LandscapeInfoCollection.put(), info missing")
            return
        }
        val id = checkNotNull(info.id)
        if (TextUtils.isEmpty(id)) {
            throw RuntimeException("landscapeId can't be null")
        }
        // The id "#temp" is refused outright.
        check(id != "#temp")
        // Duplicate ids throw only in debug builds; otherwise put replaces the existing map entry.
        if (Debug.isDebug) {
            if (infoMap.containsKey(id)) throw RuntimeException("Info collection already has item for $id")
        }
        if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")
        infoMap.put(id, info)
        info.onChange.add(onInfoChange)
        // After initialization a newly added info is recorded in the delta like a changed one, so
        // onChange listeners also learn of additions.
        if (isInitialized) { requestDelta().put(id, LandscapeInfoDelta(info)) }
    }

    @JvmStatic
    fun remove(landscapeId: String) {
        Platform.getMainThread().assertThread()
        if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")
        // Throws when no info is stored under landscapeId.
        val info = checkNotNull(infoMap.remove(landscapeId))
        info.onChange.remove(onInfoChange)
    }

    private fun validate() {
        Platform.threadController().assertThread()
        // Returns without work unless something has invalidated validateAction since the last run.
        if (!validateAction.isInvalid()) return

        applyInvalidInfos()

        // The field is cleared before dispatch, so a change triggered by a listener starts a fresh
        // delta and a new validation instead of joining the batch being delivered.
        val d = delta
        if (d != null) {
            delta = null
            onChange.dispatch(DeltaEvent(Event.CHANGE, d))
        }
    }

    fun has(landscapeId: String?): Boolean {
        if (landscapeId == null) {
            throw RuntimeException("landscapeId can't be null")
        }
        return infoMap.containsKey(landscapeId)
    }

    /**
     * Used to notify collection, that initialization has finished.
     */
    fun initComplete() {
        if (isInitialized) {
            throw IllegalStateException("already initialized")
        }
        isInitialized = true
        // Drops any delta created by direct requestDelta calls before initialization.
        delta = null
    }

    /**
     * Returns the current batch, creating it on first use; only the creating call invalidates
     * validateAction, so many changes before the next validate produce a single dispatch.
     */
    @Synchronized
    fun requestDelta(): LandscapeInfoCollectionDelta {
        var delta = this.delta
        if (delta == null) {
            delta = LandscapeInfoCollectionDelta()
            validateAction.invalidate()
            this.delta = delta
        }
        return delta!!
    }
}
