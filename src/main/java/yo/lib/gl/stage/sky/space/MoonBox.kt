package yo.lib.gl.stage.sky.space

import rs.lib.mp.atlas.PointF
import rs.lib.mp.atlas.TextureBitmap2
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox

/**
 * The moon at the sky model's moon point, its diameter, while above the horizon.
 */
class MoonBox(sky: ClassicSky) : SkyPartBox(sky) {
    init {
        name = "moonBox"
    }

    private var moon: TextureBitmap2? = null

    override fun doContentVisible(value: Boolean) {
        if (value) update()
    }

    override fun doSkyChange(e: DeltaEvent) = update()

    private fun update() {
        val moon = moon ?: TextureBitmap2((sky as ClassicSky).atlas.getRegion("moon")).also {
            it.name = "moon"
            addChild(it)
            this.moon = it
        }
        val elevation = stageModel.astro.positions.moonPosition?.elevation ?: -90.0
        moon.isVisible = elevation > 0
        if (!moon.isVisible) return
        val p = skyModel.getMoonPointInsideStage(PointF(0f, 0f))
        moon.scaleX = skyModel.moonDiameter / moon.width
        moon.scaleY = moon.scaleX
        moon.setPosition(p.x - skyModel.moonDiameter / 2, p.y - skyModel.moonDiameter / 2)
    }
}
