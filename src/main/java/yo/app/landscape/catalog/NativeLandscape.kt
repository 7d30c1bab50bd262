package yo.app.landscape.catalog

import yo.lib.gl.stage.landscape.Landscape

/**
 * A landscape of the catalog: built from its catalog info (LandscapeInfo.landscapeClass), shown by a
 * NativeLandscapeView. A landscape with effects adds them to the view in its own doInit.
 */
abstract class NativeLandscape : Landscape() {
    override fun doInit() {
        // Subclasses call super.doInit first, so this view exists before they add parts to it.
        setView(NativeLandscapeView(this))
    }
}
