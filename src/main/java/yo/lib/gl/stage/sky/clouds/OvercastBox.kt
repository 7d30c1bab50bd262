package yo.lib.gl.stage.sky.clouds

import rs.lib.mp.atlas.Sprite
import rs.lib.mp.atlas.TextureRegion
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox

/**
 * The overcast sheet over the sky when it is cloudy (cover from 0.5), as opaque as the cover, lit
 * by the light model's overcast sheet colour.
 */
class OvercastBox(sky: ClassicSky) : SkyPartBox(sky) {
    init {
        name = "overcastBox"
    }

    private var sheet: Sprite? = null

    override fun doContentVisible(value: Boolean) {
        if (value) update()
    }

    override fun doSkyChange(e: DeltaEvent) = update()

    /**
     * Layout refits the sheet to the new sky size.
     */
    override fun doLayout() = update()

    private fun update() {
        // Made on the first update and reused after.
        val sheet = sheet ?: Sprite(TextureRegion((sky as ClassicSky).overcastTexture)).also {
            it.name = "overcast"
            addChild(it)
            this.sheet = it
        }
        val weatherSky = stageModel.weather.sky
        sheet.isVisible = weatherSky.isCloudy()
        if (!sheet.isVisible) return
        // Opacity equals the cover: cover 0.8 makes the sheet 0.8 opaque.
        sheet.alpha = weatherSky.getCloudCover()
        // Stretched on each axis on its own to fill the sky.
        sheet.scaleX = skyModel.width / sheet.width
        sheet.scaleY = skyModel.height / sheet.height
        // Until the astro data is ready, the sheet keeps its colour.
        if (stageModel.momentModel.isAstroReady()) sheet.color = stageModel.light.getOvercastSheetLightColor()
    }
}
