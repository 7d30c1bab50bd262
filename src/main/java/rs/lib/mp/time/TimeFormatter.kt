package rs.lib.mp.time

/**
 * Clock time of a time (ms, read as UTC) in a locale's form: "17:05", "5:05 PM".
 */
object TimeFormatter {
    @JvmStatic
    fun format(locale: TimeLocale, time: Long, withSeconds: Boolean, withAmPm: Boolean): String {
        val hm = if (locale.is24Hour) "H:mm" else "h:mm"
        // AM/PM only for 12-hour locales: 17:05 with seconds and withAmPm gives "5:05:00 PM".
        val pattern = hm + (if (withSeconds) ":ss" else "") + (if (!locale.is24Hour && withAmPm) " a" else "")
        // Formatted in UTC with Locale.US, so the AM/PM marker is always English.
        return DateUtil.format(pattern, time)
    }
}
