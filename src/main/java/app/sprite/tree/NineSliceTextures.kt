/*
 * Cuts one texture region into nine sub-regions on the same base texture, using a grid rect whose
 * x and y are the left and top border sizes and whose width and height are the centre size. The
 * grid is first divided by the base texture's getHackScale. Each piece is then laid out from the
 * frame origin, and the right and bottom borders take whatever the frame has left over.
 */
package app.sprite.tree

import app.texture.BaseTexture
import rs.lib.mp.atlas.RectF
import rs.lib.mp.atlas.TextureRegion

internal class NineSliceTextures(texture: TextureRegion, grid: RectF) {
    private var scaledGrid: RectF
    val topLeft: TextureRegion
    val topCenter: TextureRegion
    val topRight: TextureRegion
    val middleLeft: TextureRegion
    val middleCenter: TextureRegion
    val middleRight: TextureRegion
    val bottomLeft: TextureRegion
    val bottomCenter: TextureRegion
    val bottomRight: TextureRegion
    val texture: TextureRegion
    val grid: RectF

    init {
        // Copies the grid so the division below never alters the caller's rect; the grid property
        // exposes this scaled copy.
        this.scaledGrid = RectF(grid.x, grid.y, grid.width, grid.height)
        this.grid = scaledGrid
        this.texture = texture
        val scale = texture.baseTexture.getHackScale()
        scaledGrid.x /= scale
        scaledGrid.y /= scale
        scaledGrid.width /= scale
        scaledGrid.height /= scale

        val frame: RectF = texture.frame
        val base = texture.baseTexture as BaseTexture
        val x = frame.x
        val y = frame.y
        val width = frame.width
        val height = frame.height
        val gx = scaledGrid.x
        val gy = scaledGrid.y
        val gw = scaledGrid.width
        val gh = scaledGrid.height
        val left = gx
        // Example: frame width 100, gx 10 and gw 60 give left 10, center 60 and right 30, so the
        // columns start at x, x+10 and x+70.
        val right = (width - (gx + gw))
        val center = gw
        val bottom = (height - (gy + gh))
        val middle = gh
        val top = gy
        topLeft = TextureRegion(base, RectF(x, y, left, top))
        topCenter = TextureRegion(base, RectF(x + left, y, center, top))
        topRight = TextureRegion(base, RectF(x + left + center, y, (width - (gx + gw)), top))
        middleLeft = TextureRegion(base, RectF(x, y + top, left, middle))
        middleCenter = TextureRegion(base, RectF(x + left, y + top, center, middle))
        middleRight = TextureRegion(base, RectF(x + left + center, y + top, right, middle))
        bottomLeft = TextureRegion(base, RectF(x, y + top + middle, left, bottom))
        bottomCenter = TextureRegion(base, RectF(x + left, y + top + middle, center, bottom))
        bottomRight = TextureRegion(base, RectF(x + left + center, y + top + middle, right, bottom))
    }
}
