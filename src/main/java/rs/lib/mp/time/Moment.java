/*
 * Stores one point in time as a gmt timestamp plus a time zone in hours. In live mode getGmt
 * returns the current time, and in fixed mode it returns the stored gmt. Setters convert local
 * times to gmt through the zone, validate the result and call markChanged, and notifyChange then
 * dispatches onChange once and resets the flag. setGmt, setLocalDay, setLocalLock, setTimeZone and
 * invalidateDayCache only mark the change, so callers must call notifyChange themselves. setLive,
 * setLocalRealHour, setLocalTimeMs and assign notify on their own.
 */
package rs.lib.mp.time;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.Log;
import rs.lib.mp.Log2;
import rs.lib.mp.Platform;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;

/**
 * Recalculates the gmt time based on specified local time, timezone, day part, live mode.
 * Localizes the time.
 */
public final class Moment {
    /**
     * gmt timestamp for this moment. If `live` is set it is computed on every request.
     */
    private long gmt;
    /**
     * A timestamp of when local time update was requested by a local time whether it is in day part mode or specific local time mode.
     * It is used to update computed gmt value when timeZone is changed
     */

    private long localTime;
    /**
     * Offset in hours, multiplied by 3600000 wherever milliseconds are needed.
     */
    private float timeZone;

    /**
     * Platform.getNow() time after which getCachedDayStart recomputes. It starts at 0.0, so the
     * first call always recomputes.
     */
    private double dayCacheExpiry;

    /**
     * When set, a time zone change on a fixed moment shifts gmt so that the local wall-clock time
     * stays the same.
     */
    private boolean localLock;


    private boolean live = true;

    private long dayStart;

    /**
     * False means the moment was changed and onChange is not yet notified.
     */
    private boolean notified = true;

    /**
     * live defaults to true, so getGmt does not return the given gmt until a setter makes the
     * moment fixed.
     */
    public Moment(long gmt) {
        this.gmt = gmt;
        this.onChange = new EventSignal<>();
    }

    private final void markChanged() {
        this.notified = false;
    }

    /**
     * Switches to fixed mode even when gmt is unchanged, but marks a change only when gmt differs.
     * A zero result is logged and still stored.
     */
    private final void updateGmt(final long t) {
        this.live = false;
        long gmt = DateUtil.localToGmt(t, this.timeZone);
        if (gmt == 0) {
            Log.error(new IllegalStateException("gmt is NaN"));
        }
        if (this.gmt == gmt) {
            return;
        }
        this.gmt = gmt;
        this.markChanged();
    }

    public EventSignal<Event> onChange;

    /**
     * Set to "day" by setLocalDay and cleared by setGmt, setLive, setLocalRealHour and
     * setLocalTimeMs. While it is non-null, setTimeZone recomputes gmt from localTime.
     */
    public String dayPart;

    /**
     * Returns true only when it dispatched, so repeated calls after one change fire a single
     * event.
     */
    public final boolean notifyChange() {
        if (this.notified) {
            return false;
        }
        this.notified = true;
        onChange.dispatch(null);

        return true;
    }

    public final void assign(Moment moment) {

        if (moment == null) {
            Log2.info("Moment.assign(), moment missing");
            
            return;
        }
        if (Intrinsics.areEqual(this, moment)) {
            return;
        }
        this.gmt = moment.gmt;
        if (!moment.live) {
            // A fixed source whose gmt is zero or below 31536000000 ms (365 days) is logged but
            // still copied.
            if (gmt == 0 || gmt < 31536000000L) {
                Log.setParam("gmt", gmt);
                Log.error(new IllegalStateException("gmt is unexpected, skipped"));
            }
        }
        this.localTime = moment.localTime;
        this.live = moment.live;
        this.dayPart = moment.dayPart;
        setTimeZone(moment.timeZone);
        // setTimeZone shifts gmt when this moment's localLock is set; the copy keeps the source's.
        this.gmt = moment.gmt;
        setLocalLock(moment.localLock);
        // Forcing the flag makes assign dispatch onChange every time, even when no field differed.
        notified=false;
        notifyChange();
    }

    /**
     * Returns the current time when live, otherwise the stored gmt.
     */
    public final long getGmt() {
        long t;
        if (this.live) {
            t = DateUtil.nowGmt();
            if (t==0) {
                Log.error(new IllegalStateException("gmt is NaN"));
            }
        } else {
            if (this.gmt == 0) {
                Log.setParam("isLive", Boolean.valueOf(this.live));
                Log.error(new IllegalStateException("gmt is NaN"));
            }
            t = this.gmt;
        }
        return t;
    }

    /**
     * Values under 365 days are logged. A value below one day is then raised to DAY_MS before
     * flooring, so the result is never below that day's start.
     */
    public final long getLocalDayStart() {
        long t = computeLocalTime();
        if (t < 31536000000L) {
            Log.setParam("t", ""+t);
            Log.error(new IllegalStateException("t < year"));
        }
        if (t < DateUtil.DAY_MS) {
            t = DateUtil.DAY_MS;
        }
        long day = DateUtil.floorToDay(t);
        return day;
    }
    public final long computeLocalTime() {
        long t = this.getGmt();
        return DateUtil.gmtToLocal(t, this.timeZone);
    }

    public boolean equals(Object other) {
        Moment o = (Moment)other;

        // Live moments compare time zones, since their gmt is the current time. Fixed moments
        // also compare gmt. Both compare localLock and dayPart. Non-Moment arguments throw
        // ClassCastException.
        return o !=null && (this.live == o.live) && (live ? this.timeZone == o.timeZone : this.gmt == o.gmt && this.timeZone == o.timeZone)
                && this.localLock == o.localLock && Intrinsics.areEqual(this.dayPart, o.dayPart);
    }

    public final boolean isToday() {
        long start = DateUtil.localDayOffset(this.timeZone);
        return DateUtil.compareDays(this.getCurrentLocalTime(), start) == 0;
    }

    public final boolean isTomorrow() {
        long start = DateUtil.localDayOffset(this.timeZone);
        return DateUtil.compareDays(this.getCurrentLocalTime(), start + DateUtil.DAY_MS) == 0;
    }

    public final boolean getLocalLock() {
        return this.localLock;
    }

    /**
     * Gives the local time of day in hours; local 18:30 gives 18.5.
     */
    public final float getLocalRealHour() {
        long t = this.getCurrentLocalTime();
        float v = (float)(t % DateUtil.DAY_MS) / 3600000L;
        return v;
    }

    /**
     * Uses the stored gmt even for a live moment and overwrites localTime, which setTimeZone later
     * uses when dayPart is set.
     */
    public final long getLocalTime() {
        this.localTime = this.gmt + (long)(this.timeZone * 3600000L);
        return this.localTime;
    }

    /**
     * Unlike getLocalTime, this goes through getGmt, so a live moment yields the current local
     * time.
     */
    public final long getLocalTimeMs() {
        return this.getGmtTime() + (long)(this.timeZone * 3600000L);
    }

    public final float getTimeZone() {
        return this.timeZone;
    }

    public final void setLive() {
        if (this.live) {
            return;
        }
        this.live = true;
        this.dayPart = null;
        this.markChanged();
        this.notifyChange();
    }
    public int hashCode() {
        // Built from the fields equals compares, so equal moments hash alike.
        return (((Boolean.valueOf(this.live).hashCode()) * 31 + ((Float)(timeZone)).hashCode()) * 31 + (live ? 0 : Long.valueOf(this.gmt).hashCode()));
    }

    /**
     * Zeroing dayStart makes the next getCachedDayStart recompute, and markChanged makes the next
     * notifyChange dispatch.
     */
    public final void invalidateDayCache() {
        this.markChanged();
        this.dayStart = 0;
    }

    public final boolean isLive() {
        return this.live;
    }

    public final boolean isDayCacheValid() {
        return DateUtil.compareDays(this.getCurrentLocalTime(), this.getCachedDayStart()) == 0;
    }

    public final long getGmtTime() {
        return this.getGmt();
    }

    public final long getCurrentLocalTime() {
        return (this.live) ? this.computeLocalTime() : this.getLocalTime();
    }

    /**
     * Returns the cached local day start, recomputed once the cache has expired.
     */
    public final long getCachedDayStart() {
        if (!Double.isNaN(this.dayCacheExpiry) && this.dayCacheExpiry <= Platform.getNow()) {
            // expired
            this.dayStart = 0;
        }
        if (this.dayStart == 0) {
            this.dayStart = DateUtil.localDayOffset(this.timeZone);
            // Time left until the next local midnight. For example, local time 01:00 gives
            // 82800000 ms.
            long leftMs = DateUtil.DAY_MS - DateUtil.gmtToLocal(Platform.getNow(), this.timeZone) % DateUtil.DAY_MS;
            this.dayCacheExpiry = ((double)Platform.getNow()) + (double)leftMs;
            DateUtil.floorToDay(this.dayStart);
        }
        return this.dayStart;
    }

    /**
     * Values below 31536000000 ms (365 days) are logged and ignored without changing mode. Any
     * other value switches to fixed mode and clears dayPart even when it equals the stored gmt.
     * The method never notifies.
     */
    public final void setGmt(long value) {
        if ((value == 0) || (value < 31536000000L)) {
            Log.setParam("gmt", value);
            Log.error(new IllegalStateException("gmt is unexpected, skipped"));
            return;
        }
        this.live = false;
        this.dayPart = null;
        if (this.gmt == value) {
            return;
        }
        this.gmt = value;
        this.markChanged();
    }

    public final void setLocalDay(long dayTimeMs) {
        long startOfDay = DateUtil.startOfDay(dayTimeMs);
        // 54000000 ms is 15 hours, so a day is represented by 15:00 of that day. The early return
        // skips the update when the moment already shows that day in fixed mode.
        long v = startOfDay + 54000000L;
        if (!this.live && Intrinsics.areEqual(this.dayPart, "day") && this.localTime == v) {
            return;
        }
        this.localTime = v;
        this.updateGmt(v);
        this.dayPart = "day";
        this.markChanged();
    }

    public final void setLocalLock(boolean value) {
        if (this.localLock == value) {
            return;
        }
        this.markChanged();
        this.localLock = value;
    }

    /**
     * Keeps the local date of the current or stored moment and replaces only the time of day. For
     * example, v 6.5 gives 23400000 ms after local midnight, and v 24 or more is clamped to
     * 86399999 ms, which is 23:59:59.999.
     */
    public final void setLocalRealHour(final float v) {
        if (this.live) {
            this.gmt = DateUtil.nowGmt();
        }
        long t = this.gmt;
        long start = DateUtil.floorToDay(DateUtil.gmtToLocal(t, this.timeZone));
        long c = (long)Math.floor((double) v * 3600000L);
        if (c >= DateUtil.DAY_MS) {
            c = 86399999L;
        }
        t = start + c;
        // gmt is written only after validation, so an invalid result leaves the moment as it was.
        t = DateUtil.localToGmt(t, this.timeZone);
        if ((t == 0) || ((t) < 31536000000L)) {
            Log.setParam("gmt", t);
            Log.error(new IllegalStateException("gmt is unexpected, skipped"));
            
            return;
        }
        this.gmt = t;
        this.live = false;
        this.dayPart = null;
        this.markChanged();
        this.notifyChange();
    }

    public final void setLocalTime(long time) {
        this.setLocalTimeMs(time);
    }

    public final void setLocalTimeMs(long localTimeMs) {
        // A value below one day is logged but still applied.
        if (localTimeMs < DateUtil.DAY_MS) {
            Log.setParam("localTimeMs", localTimeMs);
            Log.error(new IllegalStateException("localTimeMs less than a day"));
        }
        this.updateGmt(localTimeMs);
        this.dayPart = null;
        this.notifyChange();
    }

    public final void setTimeZone(float v) {
        if (Float.isNaN(v)) {
            Log2.info("Moment.set-timeZone(), v=" + v);
            return;
        }
        if (this.timeZone == v) {
            return;
        }
        this.invalidateDayCache();
        if (this.localLock) {
            if (!this.live) {
                // For example, going from zone 3 to zone 5 on a locked fixed moment subtracts two
                // hours from gmt, so gmt plus zone, the local time, is unchanged.
                float deltaHrs = this.timeZone - v;
                this.gmt += (long)(deltaHrs * 60 * 60000L);
            }
        }
        this.timeZone = v;
        // Recomputes gmt from the stored local time in the new zone, which also switches the
        // moment to fixed mode.
        if (this.dayPart !=null) {
            this.updateGmt(this.localTime);
        }
    }

    public String toString() {
        StringBuilder text = new StringBuilder();
        if (this.live) {
            text.append("live\n");
        }
        text.append("gmt=" + DateUtil.formatTime(this.getGmt()) + "\n");
        text.append("local=" + DateUtil.formatTime(this.computeLocalTime()) + "\n");
        text.append("timeZone=" + this.timeZone + '\n');
        if (this.localLock) {
            text.append("localLock\n");
        }
        text.append("dayPart=" + this.dayPart + '\n');
        return text.toString();
    }


    public Moment() {
        this(0L);
    }
}
