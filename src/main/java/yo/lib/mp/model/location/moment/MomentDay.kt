package yo.lib.mp.model.location.moment

import org.shredzone.commons.suncalc.SunTimes
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.DateUtil
import java.time.Duration
import java.util.Date

/**
 * The local day of the model's moment at its location: sunrise and sunset, worked out again when the day changes.
 */
class MomentDay(private val model: MomentModel) {
    /** Local sunrise and sunset times in ms; 0 where the sun does not rise or set that day. */
    class SunRiseSet(private val sunrise: Long, private val sunset: Long) {
        fun getSunriseTime() = sunrise
        fun getSunsetTime() = sunset
    }

    private var enabled = false
    private var sunRiseSet: SunRiseSet? = null
    private var dayStart = 0L
    private val onMomentChange = EventListener<Event> { validate() }

    fun getSunRiseSet() = sunRiseSet

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) model.moment.onChange.add(onMomentChange) else model.moment.onChange.remove(onMomentChange)
        // Zeroed so the next validate() recomputes even within the same day.
        dayStart = 0L
    }

    fun validate() {
        if (!enabled) return
        val info = model.location.getInfo() ?: return
        val moment = model.moment
        // E.g. a zone of 5.5 hours is 19,800,000 ms.
        val zoneMs = (moment.timeZone * 3600000).toLong()
        // The GMT time shifted into local time and floored to the start of the local day.
        val localDay = DateUtil.floorToDay(moment.getGmt() + zoneMs)
        // Same local day as before: the times are kept and no delta is raised.
        if (localDay == dayStart) return
        dayStart = localDay
        // Searched from local midnight, given as a GMT instant, for one day only, so a rise or set
        // outside that window stays null.
        val times = SunTimes.compute().on(Date(localDay - zoneMs)).at(info.latitude, info.longitude)
            .limit(Duration.ofDays(1)).execute()
        // Shifted to the same local-ms scale as the day start; a missing event gives 0.
        fun local(t: java.time.ZonedDateTime?) = if (t == null) 0L else t.toInstant().toEpochMilli() + zoneMs
        sunRiseSet = SunRiseSet(local(times.rise), local(times.set))
        model.obtainDelta().day = true
    }

    fun dispose() = setEnabled(false)
}
