package yo.lib.mp.model.location.moment

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import rs.lib.mp.time.Ticker

/**
 * Keeps a live moment moving: once a minute it tells the moment's listeners that the time went on.
 */
class MomentController(private val moment: Moment) {
    /**
     * 60000 ms, one tick a minute.
     */
    private val ticker = Ticker(60000)
    private val onTick = EventListener<Event?> {
        // A moment that is not live is left where it is.
        if (moment.isLive) {
            // The day cache is cleared before listeners hear of the change.
            moment.invalidateDayCache()
            moment.notifyChange()
        }
    }

    init {
        ticker.onTick.add(onTick)
        ticker.start()
    }

    fun dispose() {
        ticker.onTick.remove(onTick)
        ticker.dispose()
    }
}
