/*
 * Holds a start and an end timestamp, and tests whether a time falls on any day between them, with
 * both end days included. The constructor only logs zero or reversed bounds and keeps them as
 * given.
 */
package rs.lib.mp.time;

import rs.lib.mp.Log2;

/**
 * Date range.
 */

public final class DateRange {
    public long start;

    public long end;

    public final boolean contains(long timeMs) {
        return DateUtil.compareDays(timeMs, this.start) >= 0 && DateUtil.compareDays(timeMs, this.end) <= 0;
    }



    public DateRange(long startDate, long endDate) {

        if (startDate == 0 || endDate == 0) {
            Log2.info("DateRange(), parameters are missing");
        }
        if (startDate > endDate) {
            Log2.info("DateRange(), \"start\" is more than \"end\"");
        }
        this.start = startDate;
        this.end = endDate;
    }

    public String toString() {
        return DateUtil.formatTime(this.start) + " - " + DateUtil.formatTime(this.end);
    }
}
