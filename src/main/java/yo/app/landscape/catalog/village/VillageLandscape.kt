/*
 * The village catalog landscape; NativeLandscape's placeholder land is its view.
 */
package yo.app.landscape.catalog.village

import yo.app.landscape.catalog.NativeLandscape

class VillageLandscape : NativeLandscape()
