/*
 * Writes tagged lines to Android's log. Both log and info write at info level, and an error call
 * with only a message resolves to the plain overload.
 */
package yo.comments.log

/**
 * Tagged log lines (info and error); debug takes a format and its arguments.
 */
object Logger {
    @JvmStatic
    fun log(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) {
        // Without arguments the text is logged as given, so a stray % in it cannot make
        // String.format throw.
        android.util.Log.d(tag, if (args.isEmpty()) format else String.format(format, *args))
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    @JvmStatic
    fun error(tag: String, format: String, vararg args: Any?) {
        android.util.Log.e(tag, if (args.isEmpty()) format else String.format(format, *args))
    }
}
