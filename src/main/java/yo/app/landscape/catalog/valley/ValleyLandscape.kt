/*
 * The valley catalog landscape; it overrides nothing from NativeLandscape.
 */
package yo.app.landscape.catalog.valley

import yo.app.landscape.catalog.NativeLandscape

class ValleyLandscape : NativeLandscape()
