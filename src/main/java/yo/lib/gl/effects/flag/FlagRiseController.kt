/*
 * start() records the flag's current y as the target, sets y to 0 and subscribes to the stage
 * ticker. Each tick sets y in proportion to elapsed time, and the listener removes itself at the
 * end.
 */
package yo.lib.gl.effects.flag

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/** Raises the part's flag from the foot of the pole to where it stands, over [durationMs]. */
class FlagRiseController(private val part: FlagPart) {
    private val durationMs = 3000f
    private var targetY = 0f
    private var elapsed = 0f
    private val ticker get() = part.getStageModel().ticker30
    private val onTick = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            // elapsed is clamped, so the last tick lands exactly on targetY. For example, after
            // 1500 of 3000 ms a target of 80 gives y 40.
            elapsed = minOf(durationMs, elapsed + ticker.delta)
            val flag = part.flag ?: return
            flag.y = targetY * elapsed / durationMs
            if (elapsed == durationMs) dispose()
        }
    }

    fun start() {
        val flag = checkNotNull(part.flag)
        targetY = flag.y
        flag.y = 0f
        ticker.onTick.add(onTick)
    }

    fun dispose() {
        ticker.onTick.remove(onTick)
    }
}
