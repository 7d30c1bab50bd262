package rs.lib.mp.time

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Number forms of dates and times.
 */
object TimeFormat {
    @JvmStatic fun twoDigits(n: Int): String = String.format(Locale.US, "%02d", n)

    /** Days in the year before the first day of month (1 to 12): 0 for January, 31 for February. */
    @JvmStatic
    fun monthStartDay(month: Int, year: Int): Int = GregorianCalendar(year, month - 1, 1).get(Calendar.DAY_OF_YEAR) - 1

    /** Hours as "h:mm": 6.5 gives "6:30". */
    @JvmStatic
    fun formatHours(hours: Float): String {
        // Rounded to whole minutes first, so 59.6 minutes gives "1:00", not "0:60".
        val minutes = Math.round(hours * 60)
        return "${minutes / 60}:${twoDigits(minutes % 60)}"
    }
}
