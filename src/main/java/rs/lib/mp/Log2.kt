/*
 * Every method writes to android.util.Log under the tag "yo", and the aliases only forward to d,
 * i, warn or error. The two-argument forms put the tag in front of the message as "tag: message"
 * instead of using it as the Log tag.
 */
package rs.lib.mp

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Levelled log lines.
 */
object Log2 {
    private const val TAG = "yo"

    @JvmStatic fun d(message: String) { android.util.Log.d(TAG, message) }
    @JvmStatic fun debug(message: String) = d(message)
    @JvmStatic fun d(tag: String, message: String) = d("$tag: $message")
    @JvmStatic fun debug(tag: String, message: String) = d(tag, message)
    @JvmStatic fun i(message: String) { android.util.Log.i(TAG, message) }
    @JvmStatic fun info(message: String) = i(message)
    @JvmStatic fun info(tag: String, message: String) = i("$tag: $message")
    @JvmStatic fun log(message: String) = i(message)
    @JvmStatic fun log(tag: String, message: String) = info(tag, message)
    @JvmStatic fun warn(message: String) { android.util.Log.w(TAG, message) }
    @JvmStatic fun warning(message: String) = warn(message)
    @JvmStatic fun error(message: String) { android.util.Log.e(TAG, message) }
    @JvmStatic fun error(tag: String, message: String) { android.util.Log.e(TAG, "$tag: $message") }
    @JvmStatic fun error(e: Throwable) { android.util.Log.e(TAG, e.message, e) }

    @JvmStatic
    fun stackTraceString(e: Throwable): String {
        // printStackTrace writes the trace and its causes into the StringWriter, which then
        // returns them as one string.
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    @JvmStatic fun getStackTraceString(e: Throwable) = stackTraceString(e)
    @JvmStatic fun getStackTrace(e: Throwable) = stackTraceString(e)
}
