/*
 * Shows one bolt sprite while the thunder model reports a flash. When content turns visible it
 * subscribes to the flash start and end signals, and each signal calls flash, which rereads the
 * model's state.
 */
package yo.lib.gl.stage.sky.lightening

import rs.lib.mp.atlas.Sprite
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox
import kotlin.random.Random

/**
 * A lightning bolt somewhere in the sky while the thunder model flashes.
 */
class LighteningBox(sky: ClassicSky) : SkyPartBox(sky) {
    init {
        name = "lighteningBox"
    }

    private val bolt = Sprite(sky.atlas.getRegion("bolt")).also {
        it.name = "bolt"
        it.isVisible = false
        addChild(it)
    }
    private val onFlashStart = EventListener<Event> { flash(true) }
    private val onFlashEnd = EventListener<Event> { flash(false) }

    override fun doContentVisible(value: Boolean) {
        val thunder = stageModel.thunder
        if (value) {
            thunder.onFlashStart.add(onFlashStart)
            thunder.onFlashEnd.add(onFlashEnd)
        } else {
            thunder.onFlashStart.remove(onFlashStart)
            thunder.onFlashEnd.remove(onFlashEnd)
            // Hide the bolt too, so one caught mid-flash does not stay up.
            bolt.isVisible = false
        }
    }

    private fun flash(start: Boolean) {
        val thunder = stageModel.thunder
        bolt.isVisible = thunder.isFlash()
        if (!bolt.isVisible) return
        bolt.alpha = thunder.findFlashCoverAlpha().coerceIn(0f, 1f)
        // Size and place are chosen only at flash start; at flash end only visibility and alpha
        // change.
        if (!start) return
        bolt.scaleX = skyModel.height / 8f / bolt.width
        // The bolt's width becomes an eighth of the sky height, and its height is stretched four
        // times.
        bolt.scaleY = bolt.scaleX * 4
        bolt.setPosition(Random.nextFloat() * skyModel.width, skyModel.height * 0.2f)
    }
}
