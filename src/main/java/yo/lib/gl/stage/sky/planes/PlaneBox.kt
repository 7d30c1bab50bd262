/*
 * Runs a countdown on ticker30 while content is visible. When it reaches zero, a plane sprite is
 * added off the left edge and the countdown restarts. Each tick moves every child right and
 * disposes those past the width.
 */
package yo.lib.gl.stage.sky.planes

import rs.lib.mp.atlas.Sprite
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox
import kotlin.random.Random

/**
 * Now and then (every 30 to 90 s while the stage plays) a plane crosses the upper sky, left to right.
 */
class PlaneBox(sky: ClassicSky) : SkyPartBox(sky) {
    init {
        name = "planeBox"
    }

    private var nextPlaneMs = FIRST_PLANE_MS
    private val onTick = EventListener<Event?> { tick(stageModel.ticker30.delta) }

    override fun doContentVisible(value: Boolean) {
        if (value) stageModel.ticker30.onTick.add(onTick) else stageModel.ticker30.onTick.remove(onTick)
    }

    fun debugSpawnPlane() {
        val plane = Sprite((sky as ClassicSky).atlas.getRegion("plane"))
        plane.name = "plane"
        plane.setPosition(-plane.width, skyModel.height * (0.1f + 0.3f * Random.nextFloat()))
        addChild(plane)
    }

    private fun tick(dt: Float) {
        nextPlaneMs -= dt
        if (nextPlaneMs <= 0) {
            debugSpawnPlane()
            // The next gap is 30000 to 90000 ms.
            nextPlaneMs = 30000f + 60000f * Random.nextFloat()
        }
        // Iterates a copy, so children may change while planes are disposed. At 33 ms per tick a
        // plane moves 1.65 px.
        for (plane in ArrayList(children)) {
            plane.x += dt * SPEED
            if (plane.x > skyModel.width) plane.dispose()
        }
    }

    companion object {
        private const val FIRST_PLANE_MS = 10000f
        /** Pixels per ms. */
        private const val SPEED = 0.05f
    }
}
