package app.sprite.tree

import rs.lib.mp.atlas.Renderer
import rs.lib.mp.atlas.SpriteTree
import rs.lib.mp.task.Task

/**
 * Loads a sprite tree for a renderer; the result, [spriteTree], is disposed with the task.
 */
abstract class SpriteTreeLoadTask(val renderer: Renderer) : Task() {
    var spriteTree: SpriteTree? = null

    override fun doDispose() {
        spriteTree?.dispose()
        // Cleared so that a second dispose does not dispose the tree again.
        spriteTree = null
    }
}
