/*
 * One Logger gathers key-value pairs in insertion order. Every static setter and every Logger
 * alias leads to setProperty, and every exception method leads to logException. logException joins
 * the pairs into one line, clears them, and writes that line with the throwable at error level
 * under the tag "yo".
 */
package rs.lib.mp

/**
 * Error reports: named values are gathered as context, then written out with the next exception.
 */
object Log {
    @JvmField
    val logger = Logger()

    class Logger {
        private val context = LinkedHashMap<String, String>()

        fun setProperty(key: String, value: Any?) {
            // Kotlin's Any?.toString() turns null into the text "null". A repeated key replaces
            // its old value but keeps its place in the order.
            synchronized(context) { context[key] = value.toString() }
        }

        fun addContext(key: String, value: Any?) = setProperty(key, value)
        fun setString(key: String, value: Any?) = setProperty(key, value)
        fun setInt(key: String, value: Int) = setProperty(key, value)
        fun setBoolean(key: String, value: Boolean) = setProperty(key, value)

        fun logException(e: Throwable) {
            // Joining and clearing happen under one lock, so pairs set by another thread
            // afterwards are kept for the next report. For example, a=1 and b=x give "report: a=1,
            // b=x".
            val params = synchronized(context) {
                val s = context.entries.joinToString(", ") { "${it.key}=${it.value}" }
                context.clear()
                s
            }
            android.util.Log.e("yo", if (params.isEmpty()) "report" else "report: $params", e)
        }

        fun capture(e: Throwable) = logException(e)
        fun error(e: Throwable) = logException(e)
    }

    @JvmStatic fun setParam(key: String, value: Any?) = logger.setProperty(key, value)
    @JvmStatic fun setProperty(key: String, value: Any?) = logger.setProperty(key, value)
    @JvmStatic fun setExtra(key: String, value: Any?) = logger.setProperty(key, value)
    @JvmStatic fun putParam(key: String, value: Any?) = logger.setProperty(key, value)
    @JvmStatic fun setString(key: String, value: Any?) = logger.setProperty(key, value)
    @JvmStatic fun setInt(key: String, value: Int) = logger.setProperty(key, value)
    @JvmStatic fun setBoolean(key: String, value: Boolean) = logger.setProperty(key, value)

    @JvmStatic fun warn(key: String, value: Any?) {
        logger.setProperty(key, value)
        android.util.Log.w("yo", "$key=$value")
    }

    @JvmStatic fun logException(e: Throwable) = logger.logException(e)
    @JvmStatic fun report(e: Throwable) = logger.logException(e)
    @JvmStatic fun capture(e: Throwable) = logger.logException(e)
    @JvmStatic fun error(e: Throwable) = logger.logException(e)
}
