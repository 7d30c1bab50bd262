package yo.app.landscape.catalog.water

import yo.app.landscape.catalog.NativeLandscape

class WaterLandscape : NativeLandscape() {
    override fun doInit() {
        super.doInit()
        // The water layer (effects, after the manifest's "water") joins getView() here.
    }
}
