/*
 * Builds the rainbow sprite on first update, then reruns the visibility and layout check whenever
 * content shows or the sky changes.
 */
package yo.lib.gl.stage.sky.rainbow

import rs.lib.mp.atlas.Sprite
import rs.lib.mp.atlas.TextureRegion
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox

/**
 * A rainbow opposite the sun: it shows while it rains with the sun up (below 42 degrees) and the sky
 * not overcast.
 */
class RainbowBox(sky: ClassicSky) : SkyPartBox(sky) {
    init {
        name = "rainbowBox"
    }

    private var rainbow: Sprite? = null

    override fun doContentVisible(value: Boolean) {
        if (value) update()
    }

    override fun doSkyChange(e: DeltaEvent) = update()

    private fun update() {
        // Created on first need, from the texture controller's rainbow texture.
        val rainbow = rainbow ?: Sprite(TextureRegion(sky.yoStage.textureController.rainbowTextureTask.texture)).also {
            it.name = "rainbow"
            it.alpha = 0.5f
            addChild(it)
            this.rainbow = it
        }
        val weatherSky = stageModel.weather.sky
        // No sun position counts as -90 degrees, which keeps the rainbow hidden.
        val elevation = stageModel.astro.positions.sunPosition?.elevation ?: -90.0
        rainbow.isVisible = weatherSky.precipitation.isRaining() && elevation > 0 && elevation < 42 && weatherSky.getCloudCover() < 1
        if (!rainbow.isVisible) return
        rainbow.scaleX = skyModel.width * 0.6f / rainbow.width
        rainbow.scaleY = skyModel.height * 0.05f / rainbow.height
        // Spans 0.2 to 0.8 of the width, so it is centred, with its top at mid height and a height
        // of 5 percent of the sky.
        rainbow.setPosition(skyModel.width * 0.2f, skyModel.height * 0.5f)
    }
}
