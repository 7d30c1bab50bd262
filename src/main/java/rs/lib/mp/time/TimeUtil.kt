package rs.lib.mp.time

/**
 * Times as gmt ms: now, text forms (ISO in JSON), days and hours; 0 means undefined.
 */
object TimeUtil {
    @JvmStatic fun now(): Long = System.currentTimeMillis()
    @JvmStatic fun nowMillis(): Long = now()
    @JvmStatic fun toMillis(t: Long): Long = t

    /** The time that many hours from now. */
    @JvmStatic fun hoursToTime(hours: Float): Long = now() + (hours * 3600000L).toLong()

    /**
     * 0 stands for undefined, so the epoch instant itself can't be told apart from no time.
     */
    @JvmStatic fun isUndefined(t: Long): Boolean = t == 0L

    /**
     * floorMod keeps times before 1970 in range, so the hour is 0..23 and never negative.
     */
    @JvmStatic fun getHours(t: Long): Int = (Math.floorMod(t, DateUtil.DAY_MS) / 3600000L).toInt()
    /**
     * floorMod keeps negative times in range: -1 ms gives minute 59, not 0.
     */
    @JvmStatic fun getMinutes(t: Long): Int = (Math.floorMod(t, 3600000L) / 60000L).toInt()

    @JvmStatic fun formatTime(t: Long): String = DateUtil.formatTime(t)
    @JvmStatic fun formatDate(t: Long): String? = if (t == 0L) null else DateUtil.format("yyyy-MM-dd", t)

    /** ISO text like "2020-01-02T03:04:05Z"; null for 0. */
    @JvmStatic fun formatGmt(t: Long): String? = if (t == 0L) null else DateUtil.format("yyyy-MM-dd'T'HH:mm:ss'Z'", t)
    @JvmStatic fun toJsonValue(t: Long): String? = formatGmt(t)

    /** Parses ISO text as gmt; null gives 0. */
    @JvmStatic
    fun fromJson(text: String?): Long =
        if (text == null) 0L else DateParser.INSTANCE.parseDateTime(rs.lib.mp.Platform.createCalendar(), text, null).getTimeInMillis()

    /** Whole days from b's day to a's day. */
    @JvmStatic fun deltaDays(a: Long, b: Long): Long = (DateUtil.floorToDay(a) - DateUtil.floorToDay(b)) / DateUtil.DAY_MS

    /** Compares days; without the year only month and day count. */
    @JvmStatic
    fun compare(a: Long, b: Long, withYear: Boolean): Int {
        if (withYear) return DateUtil.compareDays(a, b)
        // compareTo can return any size, so coerceIn cuts it to -1, 0 or 1. "1231" vs "0101" puts
        // December after January.
        return DateUtil.format("MMdd", a).compareTo(DateUtil.format("MMdd", b)).coerceIn(-1, 1)
    }
}
