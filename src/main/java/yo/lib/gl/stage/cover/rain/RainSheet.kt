/*
 * Drops are Sprite children placed at a random x across the width and a random y down the height.
 * density and setSize adjust how many there are, and windSpeedMs tilts them. The sheet's own
 * Ticker drives move() and runs only while both setPlay and setEnabled are true. A drop that falls
 * past the bottom edge restarts at the top, and one that leaves a side wraps to the other side.
 */
package yo.lib.gl.stage.cover.rain

import app.texture.BaseTexture
import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.Sprite
import rs.lib.mp.atlas.TextureRegion
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Ticker
import kotlin.random.Random

/**
 * Falling drops of [texture] over a sheet whose origin is its centre: as many as the density asks
 * (0..1 of [MAX_COUNT]), slanted and carried by the wind, moving while it plays and is enabled.
 */
class RainSheet @JvmOverloads constructor(private val texture: BaseTexture, private val fallSpeed: Float = RAIN_SPEED) : DisplayObjectContainer() {
    private var w = 0f
    private var h = 0f
    private var isPlay = false
    private var isEnabled = true
    private val ticker = Ticker()
    var density = 0f
        set(value) {
            field = value
            updateDrops()
        }
    var windSpeedMs = 0f
        set(value) {
            field = value
            children.forEach { it.rotation = angle() }
        }

    init {
        name = "rainSheet"
        ticker.onTick.add(EventListener<Event?> { move(ticker.delta) })
    }

    fun setSize(width: Int, height: Int) {
        w = width.toFloat()
        h = height.toFloat()
        // Resizing scatters the existing drops over the new area before the count is adjusted.
        children.forEach { place(it as Sprite, Random.nextFloat() * h) }
        updateDrops()
    }

    fun setPlay(value: Boolean) {
        isPlay = value
        ticker.isEnabled = isPlay && isEnabled
    }

    fun setEnabled(value: Boolean) {
        isEnabled = value
        ticker.isEnabled = isPlay && isEnabled
    }

    /**
     * Tilts each drop along its path, which is horizontal speed windSpeedMs*0.05 against
     * fallSpeed. For example, wind 10 at speed 1 gives atan2(0.5, 1) ≈ 0.46, so the rotation is
     * -0.46.
     */
    private fun angle() = -Math.atan2(windSpeedMs * WIND_FACTOR.toDouble(), fallSpeed.toDouble()).toFloat()

    private fun updateDrops() {
        // For example, density 0.5 gives 100 drops. A density above 1 exceeds MAX_COUNT, and a
        // negative one removes every drop.
        val count = Math.round(density * MAX_COUNT)
        while (children.size > count) getChildAt(children.size - 1).dispose()
        while (children.size < count) {
            val drop = Sprite(TextureRegion(texture))
            drop.rotation = angle()
            addChild(drop)
            place(drop, Random.nextFloat() * h)
        }
    }

    private fun place(drop: Sprite, y: Float) {
        drop.setPosition((Random.nextFloat() - 0.5f) * w, y - h / 2)
    }

    private fun move(dt: Float) {
        val dx = windSpeedMs * WIND_FACTOR * dt
        for (drop in children) {
            drop.setPosition(drop.x + dx, drop.y + fallSpeed * dt)
            // A y of 0 passed to place maps to -h/2, the top edge, because the origin is the
            // centre.
            if (drop.y > h / 2) place(drop as Sprite, 0f)
            // Wrapping by a full width keeps horizontal density even when the wind carries drops
            // off one side.
            if (drop.x > w / 2) drop.x -= w else if (drop.x < -w / 2) drop.x += w
        }
    }

    override fun doDispose() {
        ticker.dispose()
        super.doDispose()
    }

    companion object {
        const val MAX_COUNT = 200
        /** Pixels per ms. */
        const val RAIN_SPEED = 1f
        private const val WIND_FACTOR = 0.05f
    }
}
