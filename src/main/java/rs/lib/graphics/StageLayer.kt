package rs.lib.graphics

import app.texture.BaseTexture

/**
 * A graphics object that draws a whole layer of the stage with its own shaders and textures.
 */
abstract class StageLayer : GraphicsObject() {
    /**
     * Binds the texture to the texture unit with the given filtering; false when it has no GL
     * texture yet.
     */
    fun bindBaseTexture(texture: BaseTexture, filtering: Int, unit: Int): Boolean {
        // Uses the stage's renderer, so it throws while the layer is on no stage.
        return renderer.textureManager.bindTexture(texture, filtering, unit)
    }
}
