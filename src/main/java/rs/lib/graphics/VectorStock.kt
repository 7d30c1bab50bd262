package rs.lib.graphics

import kit.base.graphics.Quad

/** A pole: a quad of one colour, standing up from its y. */
class VectorStock : Quad() {
    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun setColor(color: Int) {
        // All four vertices get the same colour, so the pole has no gradient.
        for (i in 0..3) setVertexColor(i, color)
    }
}
