/*
 * At process start stores this Application in ContextHolder, creates the Host, and gives both
 * landscape repositories a provider that returns this Application.
 */
package yo.activity

import android.app.Application
import rs.lib.mp.ContextHolder
import yo.host.Host
import yo.host.ui.landscape.repository.AuthorLandscapeRepository
import yo.host.ui.landscape.repository.ImportedLandscapeRepository

/**
 * The program's Application.
 */
class MainApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextHolder.setContext(this)
        Host.create(this)
        AuthorLandscapeRepository.contextProvider = { this }
        ImportedLandscapeRepository.contextProvider = { this }
    }
}
