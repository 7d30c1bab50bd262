package rs.lib.mp.atlas

import rs.lib.mp.display.SceneDisplayObject

/**
 * A texture and the sprite tree cut from it; it owns the texture.
 */
class SpriteTree(val texture: Texture, val tree: SceneDisplayObject) {
    /**
     * New display objects for the tree's node named [name], or null when there is none.
     */
    fun buildDisplayObject(name: String): DisplayObject? = tree.build(name, texture)

    /**
     * Sprites built by buildDisplayObject share this texture, so they must not draw after this.
     */
    fun dispose() {
        texture.dispose()
    }
}
