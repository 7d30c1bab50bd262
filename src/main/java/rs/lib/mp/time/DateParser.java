package rs.lib.mp.time;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import rs.lib.mp.Log;
import rs.lib.mp.Platform;
import rs.lib.mp.thread.ThreadController;

/**
 * Parses date or date/time string into Calendar
 */


public final class DateParser {

    public static final DateParser INSTANCE = new DateParser();

    /**
     * Groups: 1 to 3 are the date, 5 and 6 are hour and minute, 8 is seconds, and the rest is the
     * zone. The zone is matched but never applied.
     */
    private static final Regex isoPattern = new Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", RegexOption.IGNORE_CASE);
    private static final Regex datePattern = new Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)", RegexOption.IGNORE_CASE);
    public static final MpCalendar getDefaultCalendar() {
        ThreadController threadController = Platform.getThreadController();
        MpCalendar calendar = threadController != null ? threadController.getCalendar() : null;
        if (calendar == null) {
            calendar = Platform.createCalendar();
        }
        return calendar;
    }

    private DateParser() {
    }

    public final String formatDate(MpCalendar c) {
        if (c == null) {
            return null;
        }
        // Calendar field 2 is zero-based, so 1 is added. For example, field value 0 prints "01".
        return c.get(1) + "-" + TimeFormat.twoDigits(c.get(2) + 1) + "-" + TimeFormat.twoDigits(c.get(5));
    }

    public final String formatDateTime(MpCalendar c) {
        if (c == null) {
            return null;
        }
        return formatDate(c) + "T" + TimeFormat.twoDigits(c.get(11)) + ":" + TimeFormat.twoDigits(c.get(12)) + ":" + TimeFormat.twoDigits(c.get(13));
    }

    /**
     * Parses `YYYY-MM-DD` date string .
     */
    public final MpCalendar parseDate(MpCalendar calendar, String input) {
        Intrinsics.checkNotNullParameter(calendar, "calendar");
        Intrinsics.checkNotNullParameter(input, "input");
        // Empty input fails with "Check failed". Non-matching input throws
        // IllegalArgumentException.
        if (!input.equals("")) {
            MatchResult match = datePattern.matchEntire(input);
            if (match == null) {
                Log.setParam("input", input);
                throw new IllegalArgumentException("unexpected input");
            }
            int y = Integer.parseInt(match.getGroupValues().get(1));
            int m = Integer.parseInt(match.getGroupValues().get(2)) - 1;
            int d = Integer.parseInt(match.getGroupValues().get(3));
            // Clears the calendar first so that time fields do not carry over from earlier use.
            calendar.clear();
            calendar.set(1, y);
            calendar.set(2, m);
            calendar.set(5, d);
            return calendar;
        }
        throw new IllegalStateException("Check failed.");
    }

    /**
     * The calendar is not cleared. Omitted time parts become 0 and milliseconds are zeroed. A
     * custom pattern must keep the same group numbers (1 to 3, 5, 6, 8).
     */
    public final MpCalendar parseDateTime(MpCalendar calendar, String input, Regex regularTimePattern) {
        Intrinsics.checkNotNullParameter(calendar, "calendar");
        Intrinsics.checkNotNullParameter(input, "input");
        if (!input.equals("")) {
            Regex pattern = regularTimePattern != null ? regularTimePattern : isoPattern;
            MatchResult match = pattern.matchEntire(input);
            if (match == null) {
                Log.setParam("input", input);
                throw new IllegalArgumentException("unexpected input");
            }
            int year = Integer.parseInt(match.getGroupValues().get(1));
            int month = Integer.parseInt(match.getGroupValues().get(2)) - 1;
            int date = Integer.parseInt(match.getGroupValues().get(3));
            String hourTxt = match.getGroupValues().get(5);
            String minuteTxt = match.getGroupValues().get(6);
            String secondTxt = match.getGroupValues().get(8);
            // Optional groups that did not match give empty strings, not null.
            int h = hourTxt.length() > 0 ? Integer.parseInt(hourTxt) : 0;
            int i = minuteTxt.length() > 0 ? Integer.parseInt(minuteTxt) : 0;
            int s = secondTxt.length() > 0 ? Integer.parseInt(secondTxt) : 0;
            calendar.set(1, year);
            calendar.set(2, month);
            calendar.set(5, date);
            calendar.set(11, h);
            calendar.set(12, i);
            calendar.set(13, s);
            calendar.set(14, 0);
            return calendar;
        }
        throw new IllegalStateException("Check failed.");
    }
}
