package yo.app.landscape.catalog.water

import yo.app.landscape.catalog.NativeLandscape

/**
 * The ocean: its view manifest's "water" gives its land the water layer (LandscapeView.addWater).
 */
class WaterLandscape : NativeLandscape()
