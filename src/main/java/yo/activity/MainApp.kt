package yo.activity

import android.app.Application
import rs.lib.mp.ContextHolder
import yo.host.Host

/**
 * The program's Application.
 */
class MainApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextHolder.setContext(this)
        Host.create(this)
    }
}
