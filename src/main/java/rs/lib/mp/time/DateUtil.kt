package rs.lib.mp.time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Days of gmt and local times. A local time is kept as ms like a gmt time, shifted by the time
 * zone (hours), so its days and hours read as UTC ones.
 */
object DateUtil {
    const val DAY_MS = 86400000L

    @JvmStatic fun nowGmt(): Long = System.currentTimeMillis()

    /**
     * timeZone is in hours and may be fractional: 5.5 adds 19800000 ms.
     */
    @JvmStatic fun gmtToLocal(gmt: Long, timeZone: Float): Long = gmt + (timeZone * 3600000L).toLong()

    @JvmStatic fun localToGmt(local: Long, timeZone: Float): Long = local - (timeZone * 3600000L).toLong()

    /**
     * floorDiv rounds toward minus infinity, so a time before 1970 still falls in its own day: -1
     * gives -86400000.
     */
    @JvmStatic fun floorToDay(t: Long): Long = Math.floorDiv(t, DAY_MS) * DAY_MS
    @JvmStatic fun startOfDay(t: Long): Long = floorToDay(t)
    @JvmStatic fun startOfLocalDay(t: Long): Long = floorToDay(t)

    /** Start of the current local day in the time zone. */
    @JvmStatic fun localDayOffset(timeZone: Float): Long = floorToDay(gmtToLocal(nowGmt(), timeZone))

    /** -1, 0 or 1 as a's day is before, the same as or after b's. */
    @JvmStatic fun compareDays(a: Long, b: Long): Int = floorToDay(a).compareTo(floorToDay(b))

    @JvmStatic fun formatTime(t: Long): String = format("yyyy-MM-dd HH:mm:ss", t)

    internal fun format(pattern: String, t: Long): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(t)
}
