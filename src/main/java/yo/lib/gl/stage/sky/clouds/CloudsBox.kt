/*
 * Keeps the cumulus layer in step with the stage. While content is visible, each ticker30 tick
 * drifts the clouds. Every sky change resyncs their count and colour.
 */
package yo.lib.gl.stage.sky.clouds

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox

/**
 * The clouds of the sky; they drift while the stage plays.
 */
class CloudsBox(sky: ClassicSky) : SkyPartBox(sky) {
    @JvmField val cumulusClouds = CumulusClouds(sky)
    private val onTick = EventListener<Event?> { cumulusClouds.drift(stageModel.ticker30.delta) }

    init {
        name = "cloudsBox"
        addChild(cumulusClouds)
    }

    override fun doContentVisible(value: Boolean) {
        if (value) {
            // Resync first, so count and colour are current before drifting resumes.
            cumulusClouds.update()
            stageModel.ticker30.onTick.add(onTick)
        } else {
            stageModel.ticker30.onTick.remove(onTick)
        }
    }

    override fun doSkyChange(e: DeltaEvent) = cumulusClouds.update()
}
