package yo.activity

import android.app.Application
import rs.lib.mp.ContextHolder

/**
 * The program's Application.
 */
class MainApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextHolder.setContext(this)
    }
}
