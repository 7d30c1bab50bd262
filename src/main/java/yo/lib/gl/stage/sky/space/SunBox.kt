package yo.lib.gl.stage.sky.space

import rs.lib.mp.atlas.PointF
import rs.lib.mp.atlas.TextureBitmap2
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox

/**
 * The sun at the sky model's sun point, its diameter, while above the horizon.
 */
class SunBox(sky: ClassicSky) : SkyPartBox(sky) {
    init {
        name = "sunBox"
    }

    private var sun: TextureBitmap2? = null

    override fun doContentVisible(value: Boolean) {
        if (value) update()
    }

    override fun doSkyChange(e: DeltaEvent) = update()

    private fun update() {
        val sun = sun ?: TextureBitmap2((sky as ClassicSky).atlas.getRegion("sun")).also {
            it.name = "sun"
            addChild(it)
            this.sun = it
        }
        val elevation = stageModel.astro.positions.sunPosition?.elevation ?: -90.0
        sun.isVisible = elevation > -1
        if (!sun.isVisible) return
        val p = skyModel.getSunPointInsideStage(PointF(0f, 0f))
        sun.scaleX = skyModel.sunDiameter / sun.width
        sun.scaleY = sun.scaleX
        sun.setPosition(p.x - skyModel.sunDiameter / 2, p.y - skyModel.sunDiameter / 2)
    }
}
