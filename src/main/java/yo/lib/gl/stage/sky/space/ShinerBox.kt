/*
 * Holds the logic the sun and moon share. Subclasses supply elevation, diameter and a point
 * finder. Update creates the sprite on first use, then hides it or sizes it and centres it on that
 * point.
 */
package yo.lib.gl.stage.sky.space

import rs.lib.mp.atlas.PointF
import rs.lib.mp.atlas.Sprite
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox

/**
 * A shiner of the sky atlas ([shinerName] region) at the sky model's point for it, its diameter,
 * while its elevation is above [minElevation].
 */
abstract class ShinerBox(sky: ClassicSky, private val shinerName: String, private val minElevation: Double) : SkyPartBox(sky) {
    init {
        name = shinerName + "Box"
    }

    private var shiner: Sprite? = null

    protected abstract val elevation: Double?
    protected abstract val diameter: Float
    protected abstract fun findPoint(p: PointF): PointF

    override fun doContentVisible(value: Boolean) {
        if (value) update()
    }

    override fun doSkyChange(e: DeltaEvent) = update()

    private fun update() {
        val shiner = shiner ?: Sprite((sky as ClassicSky).atlas.getRegion(shinerName)).also {
            it.name = shinerName
            addChild(it)
            this.shiner = it
        }
        // A missing position counts as -90, below the threshold of either subclass.
        shiner.isVisible = (elevation ?: -90.0) > minElevation
        if (!shiner.isVisible) return
        val p = findPoint(PointF(0f, 0f))
        shiner.scaleX = diameter / shiner.width
        shiner.scaleY = shiner.scaleX
        // The found point is the centre, so shift by half the diameter; equal scaling keeps the
        // texture's aspect.
        shiner.setPosition(p.x - diameter / 2, p.y - diameter / 2)
    }
}
