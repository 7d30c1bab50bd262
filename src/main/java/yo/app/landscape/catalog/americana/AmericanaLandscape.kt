package yo.app.landscape.catalog.americana

import yo.app.landscape.catalog.NativeLandscape

class AmericanaLandscape : NativeLandscape()
