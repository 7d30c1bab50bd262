package yo.lib.gl.stage.landscape.photo

import yo.lib.gl.stage.landscape.Landscape

/**
 * A landscape made of a photo, with an optional mask that cuts the sky out of it: own and imported
 * landscapes (file://), content and assets ids, and server landscapes once downloaded. Its info
 * needs a manifest (LandscapeManifestLoadTask).
 */
class PhotoLandscape : Landscape() {
    /**
     * The view reads the landscape info in its constructor, so info must be set before doInit or
     * checkNotNull throws.
     */
    override fun doInit() {
        setView(PhotoLandscapeView(this))
    }

    companion object {
        /** The id's last segment: "server/123" gives "123", "file:///.../mine.ylp" gives "mine.ylp". */
        @JvmStatic
        fun parseShortId(id: String) = id.substringAfterLast('/')
    }
}
