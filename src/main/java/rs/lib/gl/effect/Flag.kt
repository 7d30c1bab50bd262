package rs.lib.gl.effect

import rs.lib.mp.atlas.Texture
import rs.lib.mp.atlas.Sprite
import rs.lib.mp.atlas.TextureRegion
import kotlin.math.abs
import kotlin.math.min

/**
 * A flag on the pole at its left edge: the texture sized to setSize, blowing downwind, hanging
 * lower as the wind drops (level from 10 m/s).
 */
class Flag(texture: Texture) : Sprite(TextureRegion(texture)) {
    private var w = 0
    private var h = 0
    private var windSpeed = 0f

    fun setSize(width: Int, height: Int) {
        w = width
        h = height
        update()
    }

    fun setWindSpeed(value: Float) {
        windSpeed = value
        update()
    }

    private fun update() {
        val frame = texture.frame
        val side = if (windSpeed < 0) -1f else 1f
        // A negative wind flips the texture to blow the other way.
        scaleX = side * w / frame.width
        scaleY = h / frame.height
        // Example: wind 5 gives (1 - 0.5) * π/3 = π/6; wind 10 or more gives 0; a negative wind
        // flips the sign.
        rotation = side * (1 - min(1f, abs(windSpeed) / 10f)) * (Math.PI / 3).toFloat()
    }
}
