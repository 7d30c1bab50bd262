package rs.lib.mp.thread

import rs.lib.mp.Platform
import rs.lib.mp.Task
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.time.MpCalendar

/**
 * One thread's work queue: work is posted to it from any thread and runs on its thread, where
 * tick() also dispatches tickSignal once a frame.
 */
abstract class ThreadController {
    /**
     * The thread that this controller runs on, known once it has ticked or run work there.
     */
    @Volatile
    var thread: Thread? = null
        private set

    @JvmField
    val tickSignal = EventSignal<Event>()

    var isDisposed = false
        private set

    abstract fun post(runnable: Task)

    abstract fun postLambda(lambda: () -> Unit)

    fun post(lambda: () -> Unit) = postLambda(lambda)

    /** Runs the lambda on the main thread: at once when called there, else posted to it. */
    fun runOnUiThread(lambda: () -> Unit) {
        val main = Platform.getMainThreadController()
        // On the main thread the lambda runs before this returns.
        if (main.isCurrentThread()) lambda() else main.postLambda(lambda)
    }

    /**
     * Marks the calling thread as this controller's own.
     */
    fun bindToCurrentThread() {
        thread = Thread.currentThread()
        // Registers this controller with Platform, whose getThreadController() new Tasks and
        // Tickers read.
        Platform.setCurrentThreadController(this)
    }

    fun tick() {
        // The first tick on a thread binds the controller to that thread.
        if (thread !== Thread.currentThread()) bindToCurrentThread()
        // The event is null; listeners must not rely on it.
        tickSignal.dispatch(null)
    }

    /**
     * Asks for frame ticks while tickSignal has listeners; a GL thread ticks each frame anyway.
     */
    open fun requestTicks() {
    }

    /**
     * False until bound, unless a subclass overrides it.
     */
    open fun isCurrentThread(): Boolean = thread === Thread.currentThread()

    fun checkThread() {
        if (!isCurrentThread()) {
            // The expected name is null while the controller is not yet bound.
            throw IllegalStateException("Wrong thread: ${Thread.currentThread().name}, expected ${thread?.name}")
        }
    }

    fun assertThread() = checkThread()

    /**
     * Guard at the top of code that must run on this controller's thread.
     */
    fun processMessages() = checkThread()

    /**
     * A calendar for this thread's own use, so that callers need not make one each time.
     */
    val calendar: MpCalendar by lazy { Platform.createCalendar() }

    open fun dispose() {
        isDisposed = true
        // Listeners are dropped so that no tick reaches them after dispose.
        tickSignal.clear()
    }

    /**
     * The flag has no effect; disposal is the same either way.
     */
    fun dispose(now: Boolean) = dispose()
}
