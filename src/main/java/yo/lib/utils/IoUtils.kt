package yo.lib.utils

import java.io.Closeable
import java.io.IOException

/**
 * Stream helpers.
 */
object IoUtils {
    /** Closes, ignoring null and a failing close. */
    @JvmStatic
    fun closeSilently(stream: Closeable?) {
        // Only IOException is swallowed; other exceptions from close still propagate.
        try {
            stream?.close()
        } catch (e: IOException) {
            // ignore
        }
    }
}
