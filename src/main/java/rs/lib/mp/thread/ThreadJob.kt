package rs.lib.mp.thread

import rs.lib.mp.Platform
import rs.lib.mp.Task

/**
 * A deferred job: invalidate() asks for one run of the task on the thread, however many times it
 * is called before that run; runs happen only between start() and cancel().
 */
class ThreadJob @JvmOverloads constructor(
    private val task: Task,
    val name: String,
    private val thread: ThreadController = Platform.getThreadController()
) {
    var isInvalid = false
        private set
    private var isStarted = false
    private var isPosted = false
    private var isRunning = false
    private var isInvalidatedWhileRunning = false

    fun start() {
        isStarted = true
        if (isInvalid) post()
    }

    fun invalidate() {
        isInvalid = true
        if (isRunning) isInvalidatedWhileRunning = true else post()
    }

    fun request() = invalidate()

    /**
     * Runs the task now; it still sees isInvalid while it runs.
     */
    fun apply() {
        isRunning = true
        isInvalidatedWhileRunning = false
        try {
            task.run()
        } finally {
            isRunning = false
        }
        isInvalid = isInvalidatedWhileRunning
        if (isInvalid) post()
    }

    fun cancel() {
        isStarted = false
        isInvalid = false
    }

    fun dispose() = cancel()

    private fun post() {
        if (!isStarted || isPosted) return
        isPosted = true
        thread.post {
            isPosted = false
            if (isStarted && isInvalid) apply()
        }
    }
}
