/*
 * The seaside catalog landscape; it uses NativeLandscape's view unchanged.
 */
package yo.app.landscape.catalog.seaside

import yo.app.landscape.catalog.NativeLandscape

class SeasideLandscape : NativeLandscape()
