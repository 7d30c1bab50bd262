package yo.lib.gl.stage.landscape.photo

import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.TextureBitmap2
import rs.lib.mp.atlas.TextureRegion
import rs.lib.mp.atlas.Texture

/**
 * The land of a photo landscape: the photo sprite in [contentContainer]; [width] and [height] are
 * the photo's pixels.
 */
class PhotoLand : DisplayObjectContainer() {
    val contentContainer = DisplayObjectContainer()
    val photo = TextureBitmap2(null)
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

    fun setPhoto(texture: Texture) {
        photo.texture = TextureRegion(texture)
        width = texture.width
        height = texture.height
    }
}
