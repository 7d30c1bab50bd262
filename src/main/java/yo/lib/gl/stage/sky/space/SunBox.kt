package yo.lib.gl.stage.sky.space

import rs.lib.mp.atlas.PointF
import yo.lib.gl.stage.sky.ClassicSky

/**
 * The sun at the sky model's sun point, its diameter, while above the horizon.
 */
class SunBox(sky: ClassicSky) : ShinerBox(sky, "sun", -1.0) {
    /**
     * With -1 the sun still shows while sinking just under the horizon.
     */
    override val elevation get() = stageModel.astro.positions.sunPosition?.elevation
    override val diameter get() = skyModel.sunDiameter
    override fun findPoint(p: PointF): PointF = skyModel.getSunPointInsideStage(p)
}
