/*
 * The town catalog landscape, with no parts beyond NativeLandscape's.
 */
package yo.app.landscape.catalog.town

import yo.app.landscape.catalog.NativeLandscape

class TownLandscape : NativeLandscape()
