/*
 * Converts between calendars and ISO-style strings. formatDate and formatDateTime print
 * zero-padded "YYYY-MM-DD" and "YYYY-MM-DDTHH:MM:SS" from the calendar's fields. parseDate and
 * parseDateTime match the whole string against a regex and write the captured numbers into a
 * calendar the caller supplies. Both parsers reject empty input with IllegalStateException, and
 * they log and reject non-matching input with IllegalArgumentException. getDefaultCalendar
 * supplies a calendar from the current thread controller, or a new platform one.
 */
package rs.lib.mp.time;

import java.util.Calendar;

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
     * parseDateTime reads groups 1 year, 2 month, 3 day, 5 hour, 6 minute and 8 second. The zone
     * part (Z, or a signed hour offset with optional minutes) is matched so such strings are
     * accepted, but its groups are never read, so an offset does not change the result.
     */
    private static final Regex isoPattern = new Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", RegexOption.IGNORE_CASE);
    private static final Regex datePattern = new Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)", RegexOption.IGNORE_CASE);
    /**
     * Prefers the calendar owned by the current thread controller. It creates a fresh one only
     * when there is no controller or the controller has no calendar.
     */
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
        // Calendar.MONTH is zero-based, so 1 is added. For example, field value 0 prints "01".
        return c.get(Calendar.YEAR) + "-" + TimeFormat.twoDigits(c.get(Calendar.MONTH) + 1) + "-" + TimeFormat.twoDigits(c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Output has seconds precision and no zone suffix, so it parses back through isoPattern, but
     * milliseconds are not kept.
     */
    public final String formatDateTime(MpCalendar c) {
        if (c == null) {
            return null;
        }
        return formatDate(c) + "T" + TimeFormat.twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + TimeFormat.twoDigits(c.get(Calendar.MINUTE)) + ":" + TimeFormat.twoDigits(c.get(Calendar.SECOND));
    }

    /**
     * Parses `YYYY-MM-DD` date string .
     */
    public final MpCalendar parseDate(MpCalendar calendar, String input) {
        Intrinsics.checkNotNullParameter(calendar, "calendar");
        Intrinsics.checkNotNullParameter(input, "input");
        if (!input.equals("")) {
            MatchResult match = datePattern.matchEntire(input);
            if (match == null) {
                Log.setParam("input", input);
                throw new IllegalArgumentException("unexpected input");
            }
            int year = Integer.parseInt(match.getGroupValues().get(1));
            // Calendar months are zero-based, so month text "07" becomes field value 6. The
            // pattern also accepts single-digit month and day.
            int month = Integer.parseInt(match.getGroupValues().get(2)) - 1;
            int day = Integer.parseInt(match.getGroupValues().get(3));
            // The calendar is cleared first, so time-of-day and other fields from earlier use
            // become unset, unlike in parseDateTime.
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            return calendar;
        }
        // Reached only for an empty string. A non-empty string that fails the pattern throws
        // IllegalArgumentException above instead.
        throw new IllegalStateException("Check failed.");
    }

    public final MpCalendar parseDateTime(MpCalendar calendar, String input, Regex regularTimePattern) {
        Intrinsics.checkNotNullParameter(calendar, "calendar");
        Intrinsics.checkNotNullParameter(input, "input");
        if (!input.equals("")) {
            // A custom pattern must keep the same group numbering, because groups 1, 2, 3, 5, 6
            // and 8 are read by index.
            Regex pattern = regularTimePattern != null ? regularTimePattern : isoPattern;
            MatchResult match = pattern.matchEntire(input);
            if (match == null) {
                Log.setParam("input", input);
                throw new IllegalArgumentException("unexpected input");
            }
            int year = Integer.parseInt(match.getGroupValues().get(1));
            int month = Integer.parseInt(match.getGroupValues().get(2)) - 1;
            int date = Integer.parseInt(match.getGroupValues().get(3));
            // Optional groups that took no part in the match give empty strings, so missing time
            // parts default to 0. For example, "T7:08" with no seconds yields hour 7, minute 8 and
            // second 0.
            String hourTxt = match.getGroupValues().get(5);
            String minuteTxt = match.getGroupValues().get(6);
            String secondTxt = match.getGroupValues().get(8);
            int hour = hourTxt.length() > 0 ? Integer.parseInt(hourTxt) : 0;
            int minute = minuteTxt.length() > 0 ? Integer.parseInt(minuteTxt) : 0;
            int second = secondTxt.length() > 0 ? Integer.parseInt(secondTxt) : 0;
            // The calendar is not cleared, so any fields other than the seven set here keep their
            // earlier values.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, date);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }
        throw new IllegalStateException("Check failed.");
    }
}
