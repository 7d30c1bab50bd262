package rs.lib.mp.debug

import rs.lib.mp.Log2
import rs.lib.mp.TraceFlags

/**
 * Trace lines for following GL and loading work, written only while TraceFlags is on.
 */
object Tracer {
    @JvmStatic
    fun trace(message: String) {
        // Callers still build the message when tracing is off; only the write is skipped.
        if (TraceFlags.enabled) Log2.d(message)
    }
}
