/*
 * The village2 catalog landscape; it inherits everything from NativeLandscape.
 */
package yo.app.landscape.catalog.village2

import yo.app.landscape.catalog.NativeLandscape

class Village2Landscape : NativeLandscape()
