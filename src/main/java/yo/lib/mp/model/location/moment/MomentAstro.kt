/*
 * Computes sun and moon altitude and azimuth with suncalc for the moment's GMT time at the
 * selected location's coordinates and stores them in positions. While enabled it listens to the
 * moment; a change only marks the result stale and flags the model delta as all, and the next
 * validate() recomputes.
 */
package yo.lib.mp.model.location.moment

import org.shredzone.commons.suncalc.MoonPosition
import org.shredzone.commons.suncalc.SunPosition
import rs.lib.mp.astro.AstroPosition
import rs.lib.mp.astro.AstroPositions
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import java.util.Date

/**
 * Sun and moon positions at the model's moment and location; worked out again after the moment changes.
 */
class MomentAstro(private val model: MomentModel) {
    @JvmField val positions = AstroPositions()
    private var enabled = false
    private var valid = false
    private val onMomentChange = EventListener<Event> {
        valid = false
        model.obtainDelta().all = true
    }

    /**
     * Ready once validate() has stored a sun position.
     */
    fun isReady() = positions.sunPosition != null

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) model.moment.onChange.add(onMomentChange) else model.moment.onChange.remove(onMomentChange)
        valid = false
        validate()
    }

    fun validate() {
        if (!enabled || valid) return
        // With no location selected it returns still invalid, so a later validate() tries again.
        val info = model.location.getInfo() ?: return
        valid = true
        val date = Date(model.moment.getGmt())
        val sun = SunPosition.compute().on(date).at(info.latitude, info.longitude).execute()
        positions.sunPosition = AstroPosition(sun.altitude, sun.azimuth)
        val moon = MoonPosition.compute().on(date).at(info.latitude, info.longitude).execute()
        positions.moonPosition = AstroPosition(moon.altitude, moon.azimuth)
    }

    fun dispose() = setEnabled(false)
}
