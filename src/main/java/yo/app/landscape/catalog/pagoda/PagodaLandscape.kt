/*
 * A catalog landscape that adds nothing to NativeLandscape's placeholder view.
 */
package yo.app.landscape.catalog.pagoda

import yo.app.landscape.catalog.NativeLandscape

class PagodaLandscape : NativeLandscape()
