package yo.lib.gl.stage.landscape

/**
 * The view of the sky landscape: sky only, no land or water.
 */
class SkyLandscapeView(landscape: Landscape) : LandscapeView(landscape)
