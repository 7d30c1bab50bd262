package yo.lib.gl.stage.model.thunder

import rs.lib.mp.event.Event

/**
 * A thunderbolt's start, flash start, flash end or finish.
 */
class ThunderboltEvent(type: String, @JvmField val bolt: Thunderbolt) : Event(type)
