/*
 * Builds one RainSheet on the first visibility change and keeps it; later calls only enable or
 * disable it. update() copies the stage model's precipitation and wind onto the sheet. It runs
 * when the content turns visible, and on stage changes that touch everything or the weather.
 */
package yo.lib.gl.stage.cover.snow

import app.texture.BaseTexture
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.StagePartBox
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.cover.rain.RainSheet
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * Snow layer: slow flakes while the precipitation mode is snow, as dense as its intensity, carried by
 * the wind.
 */
class SnowBox(yostage: YoStage) : StagePartBox(yostage) {
    var sheet: RainSheet? = null
        private set

    init {
        name = "snowBox"
    }

    override fun doContentVisible(value: Boolean) {
        // Until this first call sheet is null, so doLayout and update do nothing.
        val sheet = sheet ?: RainSheet(yostage.textureController.snowTextureTask.texture as BaseTexture, SNOW_SPEED).also {
            it.name = "snowSheet"
            addChild(it)
            this.sheet = it
        }
        sheet.setEnabled(value)
        // Weather changes that came before the sheet existed were skipped by update, so showing
        // the sheet catches them up.
        if (value) update()
    }

    override fun doContentPlay(value: Boolean) {
        sheet?.setPlay(value)
    }

    override fun doLayout() {
        sheet?.let {
            it.setSize(width.toInt(), height.toInt())
            it.setPosition(width / 2, height / 2)
        }
    }

    override fun doStageChange(event: DeltaEvent) {
        val delta = event.data as YoStageModelDelta
        if (delta.all || delta.weather) update()
    }

    private fun update() {
        val sheet = sheet ?: return
        val precipitation = model.momentModel.weather.sky.precipitation
        sheet.isVisible = precipitation.mode == "snow"
        sheet.density = if (sheet.isVisible) precipitation.getDensity() else 0f
        val wind = model.getWindSpeed2d()
        // A NaN wind speed is sent to the sheet as 0.
        sheet.windSpeedMs = if (wind.isNaN()) 0f else wind
    }

    companion object {
        private const val SNOW_SPEED = 0.1f
    }
}
