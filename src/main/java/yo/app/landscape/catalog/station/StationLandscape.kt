/*
 * The station catalog landscape; it keeps NativeLandscape's behavior as is.
 */
package yo.app.landscape.catalog.station

import yo.app.landscape.catalog.NativeLandscape

class StationLandscape : NativeLandscape()
