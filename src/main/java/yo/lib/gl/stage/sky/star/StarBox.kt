/*
 * Fades a fixed field of star sprites by sun elevation and cloud cover. Update runs on visibility
 * and sky changes; it builds the field once and moves it to the current sky size each time.
 */
package yo.lib.gl.stage.sky.star

import rs.lib.mp.atlas.DisplayObjectContainer
import rs.lib.mp.atlas.Sprite
import rs.lib.mp.atlas.TextureRegion
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox
import kotlin.random.Random

/**
 * Stars over the upper sky at night (sun below -6 degrees), fading with dusk and cloud cover.
 */
class StarBox(sky: ClassicSky) : SkyPartBox(sky) {
    private val stars = DisplayObjectContainer().also { it.name = "stars" }

    init {
        name = "starBox"
        addChild(stars)
    }

    override fun doContentVisible(value: Boolean) {
        if (value) update()
    }

    override fun doSkyChange(e: DeltaEvent) = update()

    private fun update() {
        val elevation = stageModel.astro.positions.sunPosition?.elevation?.toFloat() ?: 0f
        val cover = stageModel.weather.sky.getCloudCover()
        // For example, elevation -9 and cover 0.5 give 0.5 * 0.5 = 0.25. At -6 or above, or with
        // no sun position (read as 0), the stars hide.
        val alpha = ((-6f - elevation) / 6f).coerceIn(0f, 1f) * (1f - cover)
        stars.isVisible = alpha > 0f
        if (!stars.isVisible) return
        stars.alpha = alpha
        if (stars.children.isEmpty()) {
            val region = TextureRegion(sky.yoStage.textureController.starTextureTask.texture)
            // The fixed seed gives the same star pattern each time the field is built.
            val random = Random(1)
            repeat(STAR_COUNT) {
                stars.addChild(Sprite(region).also { it.name = "star" })
            }
            // Each star keeps fractional coordinates, with x in 0 to 1 and y in 0 to 0.7.
            stars.children.forEach { it.data = floatArrayOf(random.nextFloat(), random.nextFloat() * 0.7f) }
        }
        stars.children.forEach {
            val at = it.data as FloatArray
            it.setPosition(at[0] * skyModel.width, at[1] * skyModel.height)
        }
    }

    companion object {
        private const val STAR_COUNT = 40
    }
}
