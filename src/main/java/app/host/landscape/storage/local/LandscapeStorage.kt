package app.host.landscape.storage.local

import rs.lib.mp.ContextHolder
import yo.skyeraser.core.PhotoLandscapeHelper
import java.io.File

/** Where downloaded (server) landscapes are kept: files/landscapes/2/<shortId>, beside own (1) and imported (4) ones. */
object LandscapeStorage {
    const val DOWNLOAD_STORAGE = 2

    /**
     * Only builds the path; the directory is not created here.
     */
    @JvmStatic
    fun getDownloadDirPath(shortId: String): String =
        File(PhotoLandscapeHelper(ContextHolder.getContext()).getStoragePath(DOWNLOAD_STORAGE), shortId).path
}
