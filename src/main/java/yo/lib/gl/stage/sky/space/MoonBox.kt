package yo.lib.gl.stage.sky.space

import rs.lib.mp.atlas.PointF
import yo.lib.gl.stage.sky.ClassicSky

/**
 * The moon at the sky model's moon point, its diameter, while above the horizon.
 */
class MoonBox(sky: ClassicSky) : ShinerBox(sky, "moon", 0.0) {
    /**
     * No moon position counts as -90 in ShinerBox, so it hides; with 0 the moon shows only above
     * the horizon.
     */
    override val elevation get() = stageModel.astro.positions.moonPosition?.elevation
    override val diameter get() = skyModel.moonDiameter
    override fun findPoint(p: PointF): PointF = skyModel.getMoonPointInsideStage(p)
}
