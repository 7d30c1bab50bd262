package rs.lib.mp.time

import java.util.Calendar

/**
 * A calendar over java.util.Calendar; fields are Calendar's ids (YEAR = 1, MONTH = 2...).
 */
class MpCalendar(private val calendar: Calendar) {
    fun get(field: Int): Int = calendar.get(field)

    /**
     * Calendar is lenient by default, so month 12 rolls into January of the next year.
     */
    fun set(field: Int, value: Int) = calendar.set(field, value)

    fun clear() = calendar.clear()

    fun getTimeInMillis(): Long = calendar.timeInMillis

    fun setTimeInMillis(ms: Long) {
        calendar.timeInMillis = ms
    }
}
