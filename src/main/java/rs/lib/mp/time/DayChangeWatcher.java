/*
 * Fires dayChangeEvent when a Moment's local day changes. A check is triggered by the moment's
 * onChange or by the timer's tick. It reads the current local time, re-arms the timer to fire one
 * second after the next midnight (only while the moment is live), and dispatches when the day
 * start differs from the last one seen. dispose detaches both listeners and stops the timer.
 */
package rs.lib.mp.time;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;

public final class DayChangeWatcher {
    private final Moment moment;


    public EventSignal<Object> dayChangeEvent;

    private long lastDayStart;

    /**
     * For example, local time 23:00 gives one hour plus one second, 3601000 ms. The extra second
     * lands the tick just past midnight.
     */
    private final long computeTimerDelay(long localTime) {
        return DateUtil.startOfDay(localTime) + DateUtil.DAY_MS + 1000 - localTime;
    }

    private final void scheduleTimer(long localTime) {
        this.timer.stop();
        if (!this.moment.isLive()) {
            return;
        }
        long delay = this.computeTimerDelay(localTime);

        this.timer.setDelay(delay);
        this.timer.start();
    }

    private final void checkDayChange() {
        long localTime = this.moment.getCurrentLocalTime();
        this.scheduleTimer(localTime);
        long dayStart = DateUtil.startOfLocalDay(localTime);
        if (this.lastDayStart == dayStart) {
            return;
        }
        this.lastDayStart = dayStart;
        dayChangeEvent.dispatch(null);
    }


    private final EventListener<Event> momentListener;

    private final EventListener<Event> tickListener;

    private final Ticker timer;

    public final void dispose() {
        this.moment.onChange.removeListener(this.momentListener);
        this.timer.tickEvent.removeListener(this.tickListener);
        this.timer.stop();
    }

    public DayChangeWatcher(Moment moment) {
        Intrinsics.checkNotNullParameter(moment, "moment");
        this.dayChangeEvent = new EventSignal<>();
        this.momentListener = new EventListener<Event>() {

            @Override
            public void onEvent(Event e) {
                DayChangeWatcher.this.checkDayChange();
            }
        };
        this.tickListener = new EventListener<Event>() {

            @Override
            public void onEvent(Event e) {
                DayChangeWatcher.this.checkDayChange();
            }
        };
        this.moment = moment;
        moment.onChange.addListener(this.momentListener);
        this.timer = new Ticker(1000L);
        this.timer.tickEvent.addListener(this.tickListener);
        // This call must come after the timer exists, because scheduleTimer uses it. lastDayStart
        // starts at 0, so this first check records the current day before any outside listener can
        // be attached.
        this.checkDayChange();
    }
}
