package rs.lib.mp.display

import app.dorbevio.Scene
import rs.lib.mp.atlas.DisplayObject
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.RectF
import rs.lib.mp.atlas.Texture
import rs.lib.mp.atlas.Sprite
import rs.lib.mp.atlas.TextureRegion

/**
 * The root of a sprite tree read from a Scene. A node is named by its uid; its items (by name)
 * give "x" and "y" in the parent and, for a sprite, "frame" as "x,y,width,height" in texture pixels.
 */
class SceneDisplayObject(val scene: Scene) : DisplayObject() {
    init {
        // The root takes the scene's uid, the same way each node is named.
        name = scene.uid
    }

    /**
     * New display objects for the node named [name]: a sprite, or a container of its children's; null when there is no such node.
     */
    fun build(name: String, texture: Texture): DisplayObject? = find(scene, name)?.let { build(it, texture) }

    private fun find(node: Scene, name: String): Scene? {
        if (node.uid == name) return node
        // Depth-first in child order, so when uids repeat the first match wins.
        for (i in 0 until node.childCount) find(node.getChild(i), name)?.let { return it }
        return null
    }

    private fun build(node: Scene, texture: Texture): DisplayObject {
        // If an item name repeats, its last value is kept.
        val items = (0 until node.itemCount).map { node.getItem(it) }.associate { it.name to it.value }
        // A frame needs four numbers. Fewer throws IndexOutOfBoundsException, and a non-number
        // throws NumberFormatException.
        val frame = items["frame"]?.split(",")?.map { it.toFloat() }
        // A node with a frame becomes a sprite, and its children are not built.
        val dob = if (frame != null) {
            Sprite(TextureRegion(texture, RectF(frame[0], frame[1], frame[2], frame[3])))
        } else {
            DisplayObjectContainer().also { for (i in 0 until node.childCount) it.addChild(build(node.getChild(i), texture)) }
        }
        dob.name = node.uid
        dob.setPosition(items["x"]?.toFloat() ?: 0f, items["y"]?.toFloat() ?: 0f)
        return dob
    }
}
