package yo.app.landscape.catalog.airport

import yo.app.landscape.catalog.NativeLandscape

class AirportLandscape : NativeLandscape() {
    override fun doInit() {
        super.doInit()
        // The wind sock (effects) joins getView() here.
    }
}
