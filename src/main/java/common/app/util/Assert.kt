package common.app.util

import rs.lib.AppLog
import rs.lib.mp.Debug

/**
 * Checks a condition the code relies on: a failed check throws in debug runs and is logged otherwise.
 */
object Assert {
    @JvmStatic
    fun check(value: Boolean, message: String) {
        if (value) return
        // In debug runs this throws IllegalStateException; otherwise the message is logged.
        check(!Debug.isDebug) { message }
        AppLog.error(message)
    }
}
