/*
 * Splits a texture region along one axis into three pieces on the same base texture: firstPiece
 * covers borderStart, secondPiece covers borderEnd, and lastPiece takes the rest of the frame,
 * whose size is kept in middleSize. Both borders are first divided by the base texture's
 * getHackScale. direction is matched with isSameText against HORIZONTAL or VERTICAL; any other
 * value leaves the pieces null and middleSize at 0.
 */
package app.sprite.tree

import app.texture.BaseTexture
import app.util.isSameText
import rs.lib.mp.atlas.RectF
import rs.lib.mp.atlas.TextureRegion

internal class TwoSliceTextures(texture: TextureRegion, borderStart: Float, borderEnd: Float, val direction: String = HORIZONTAL) {
    val texture: TextureRegion
    var borderStart = 0.0f
        private set
    private var borderEnd = 0.0f
    var firstPiece: rs.lib.mp.atlas.TextureRegion? = null
        private set
    var middleSize = 0.0f
        private set
    var lastPiece: rs.lib.mp.atlas.TextureRegion? = null
        private set
    var secondPiece: rs.lib.mp.atlas.TextureRegion? = null
        private set


    companion object {
        @JvmField
        var HORIZONTAL = "horizontal"
        @JvmField
        var VERTICAL = "vertical"
    }

    init {
        this.texture = texture
        this.borderStart = borderStart
        this.borderEnd = borderEnd
        // Example: borderStart 20 with a hack scale of 2 becomes 10 frame units.
        this.borderStart = this.borderStart / texture.baseTexture.getHackScale()
        this.borderEnd = this.borderEnd / texture.baseTexture.getHackScale()

        val frame: RectF = texture.frame
        val x = frame.x
        val y = frame.y
        val width = frame.width
        val height = frame.height
        val base = texture.baseTexture as BaseTexture
        if (direction.isSameText(HORIZONTAL)) {
            firstPiece = TextureRegion(base, RectF(x, y, this.borderStart, height))
            secondPiece = TextureRegion(base, RectF(x + this.borderStart, y, this.borderEnd, height))
            // Example: width 100, borderStart 10 and borderEnd 20 give middleSize 70, with the
            // pieces starting at x, x+10 and x+30.
            middleSize = (width - (this.borderStart + this.borderEnd))
            lastPiece = TextureRegion(base, RectF(x + this.borderStart + this.borderEnd, y, (width - (this.borderStart + this.borderEnd)), height))
        }
        else if (direction.isSameText(VERTICAL)) {
            // Vertical mode applies the same split to heights and y offsets and keeps the full
            // width.
            firstPiece = TextureRegion(base, RectF(x, y, width, this.borderStart))
            secondPiece = TextureRegion(base, RectF(x, y + this.borderStart, width, this.borderEnd))
            middleSize = (height - (this.borderStart + this.borderEnd))
            lastPiece = TextureRegion(base, RectF(x, y + this.borderStart + this.borderEnd, width, (height - (this.borderStart + this.borderEnd))))
        }
    }
}
