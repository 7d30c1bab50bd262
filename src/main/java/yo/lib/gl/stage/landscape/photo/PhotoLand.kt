package yo.lib.gl.stage.landscape.photo

import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.Sprite
import rs.lib.mp.atlas.TextureRegion
import rs.lib.mp.atlas.Texture

/**
 * The land of a photo landscape: the photo sprite in [contentContainer]; [width] and [height] are
 * the photo's pixels, or the size it is spread over.
 */
class PhotoLand : DisplayObjectContainer() {
    val contentContainer = DisplayObjectContainer()
    val photo = Sprite(null)
    /**
     * Both stay 0 until setPhoto, which PhotoLandscapeView.doLayout checks before dividing by
     * them.
     */
    var width = 0
        private set
    var height = 0
        private set

    init {
        name = "land"
        photo.name = "photo"
        contentContainer.addChild(photo)
        addChild(contentContainer)
    }

    /**
     * Scales the sprite so the texture spans width × height: a 2048-pixel-wide texture given width
     * 1024 gets scaleX 0.5.
     */
    @JvmOverloads
    fun setPhoto(texture: Texture, width: Int = texture.width, height: Int = texture.height) {
        photo.texture = TextureRegion(texture)
        photo.scaleX = width.toFloat() / texture.width
        photo.scaleY = height.toFloat() / texture.height
        // Records the spread size, not the texture's own.
        this.width = width
        this.height = height
    }
}
