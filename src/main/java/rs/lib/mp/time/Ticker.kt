package rs.lib.mp.time

import rs.lib.mp.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.MainThreadController
import rs.lib.mp.thread.ThreadController

/**
 * Fires onTick every [delay] ms (every frame for 0) on the frame ticks of the thread it was started
 * on, [repeatCount] times (0 for no end); paused time does not count.
 */
class Ticker @JvmOverloads constructor(var delay: Long = 0, private val repeatCount: Int = 0) {
    @JvmField
    val onTick = EventSignal<Event?>()
    /**
     * tickEvent and signal are the same signal as onTick.
     */
    @JvmField
    val tickEvent = onTick
    @JvmField
    val signal = onTick

    /**
     * Ms since the previous tick.
     */
    @JvmField
    var delta = 0f
    /**
     * delta truncated to whole ms.
     */
    val deltaMs: Long
        get() = delta.toLong()

    /**
     * Ms of running time, pauses left out.
     */
    var time = 0L
        private set
    var isRunning = false
        private set
    var isPaused = false

    private var controller: ThreadController? = null
    private var frameTime = 0L
    private var elapsed = 0L
    private var count = 0

    private val frameListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) = onFrame()
    }

    var isEnabled: Boolean
        get() = isRunning
        set(value) = if (value) start() else stop()

    fun setInterval(interval: Long) {
        delay = interval
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        // Taken at start so the first delta covers only the time since start.
        frameTime = Platform.getTimeMs()
        // Ticks come from the starting thread's controller, or the main one when none is bound.
        val controller = Platform.getThreadController() ?: Platform.getMainThreadController()
        this.controller = controller
        controller.tickSignal.addListener(frameListener)
        (controller as? MainThreadController)?.requestTicks()
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        controller?.tickSignal?.removeListener(frameListener)
        controller = null
    }

    /**
     * Starts the delay and the repeat count over.
     */
    fun reset() {
        elapsed = 0
        count = 0
        // Also reset so that the next delta leaves out the time before the reset.
        frameTime = Platform.getTimeMs()
    }

    fun dispose() {
        stop()
        onTick.clear()
    }

    private fun onFrame() {
        val now = Platform.getTimeMs()
        val dt = now - frameTime
        // frameTime moves on even while paused, so paused time is never counted after resuming.
        frameTime = now
        if (isPaused) return
        time += dt
        elapsed += dt
        // With delay 100 and 16 ms frames, the 7th frame fires at 112 ms with delta 112; the 12 ms
        // over is dropped, not carried.
        if (elapsed < delay) return
        delta = elapsed.toFloat()
        elapsed = 0
        // On the last repeat stop() comes before the dispatch, so listeners of that tick see
        // isRunning false.
        count++
        if (repeatCount != 0 && count >= repeatCount) stop()
        onTick.dispatch(null)
    }
}
