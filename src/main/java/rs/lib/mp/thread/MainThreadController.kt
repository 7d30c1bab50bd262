package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import rs.lib.mp.Task

/**
 * The Android main thread's controller: work goes through a Handler on the main Looper, and while
 * tickSignal has listeners it ticks once a frame.
 */
class MainThreadController(looper: Looper) : ThreadController() {
    private val handler = Handler(looper)

    private val frame = object : Runnable {
        override fun run() {
            // A frame that runs after dispose does nothing.
            if (isDisposed) return
            tick()
            // Each frame queues the next, so ticks go on until tickSignal has no listeners.
            requestTicks()
        }
    }

    init {
        // Bound at once only when made on the looper thread; otherwise the first tick binds it.
        if (looper.thread === Thread.currentThread()) bindToCurrentThread()
    }

    /**
     * Declared after init, so init must not call isCurrentThread, which would read this before it
     * is set.
     */
    private val looperThread = looper.thread

    override fun isCurrentThread(): Boolean = looperThread === Thread.currentThread()

    override fun post(runnable: Task) {
        postLambda { runnable.run() }
    }

    override fun postLambda(lambda: () -> Unit) {
        if (isDisposed) return
        handler.post { lambda() }
    }

    /**
     * Keeps the frame ticks going while anything listens to tickSignal.
     */
    override fun requestTicks() {
        if (isDisposed || !tickSignal.hasListeners()) return
        // Removing any pending frame first keeps at most one queued, however often this is called.
        handler.removeCallbacks(frame)
        handler.postAtTime(frame, SystemClock.uptimeMillis() + FRAME_MS)
    }

    override fun dispose() {
        // null removes every pending runnable, queued frames included.
        handler.removeCallbacksAndMessages(null)
        super.dispose()
    }

    companion object {
        /**
         * 16 ms is about 60 frames a second.
         */
        const val FRAME_MS = 16L
    }
}
