package yo.lib.gl.stage.util

import app.texture.BitmapTexture
import rs.lib.mp.atlas.RenderStage

/**
 * A texture of a file of the app's data, [path] under the assets (no server serves these
 * files); its load task builder gives the task that loads it.
 */
class AppdataBaseTexture(stage: RenderStage, path: String) : BitmapTexture(stage.renderer.textureManager, path)
