package rs.lib.mp

import rs.lib.mp.thread.ThreadController

/**
 * The thread that GL resources are requested and loaded on: the platform's main thread.
 */
object Gl {
    /**
     * Looked up on each call, so a disposed main controller is replaced.
     */
    @JvmStatic
    fun getThreadController(): ThreadController = Platform.getMainThreadController()
}
