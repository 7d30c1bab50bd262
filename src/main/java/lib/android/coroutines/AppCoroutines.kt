package lib.android.coroutines

import kotlinx.coroutines.CoroutineExceptionHandler
import rs.lib.mp.Log
import kotlin.coroutines.CoroutineContext

/** The coroutine context the program's jobs start with: an uncaught failure is reported, not thrown. */
object AppCoroutines {
    @JvmStatic
    val context: CoroutineContext = CoroutineExceptionHandler { _, e -> Log.report(e) }

    /**
     * Both this and baseContext return the same handler context.
     */
    @JvmStatic
    val errorHandler: CoroutineContext get() = context

    @JvmStatic
    val baseContext: CoroutineContext get() = context
}
