package rs.lib.mp.time

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * How a locale shows clock times: 24-hour or 12-hour with am/pm.
 */
class TimeLocale(val is24Hour: Boolean) {
    companion object {
        @JvmStatic
        fun getDefault(): TimeLocale {
            val format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
            // A pattern with 'H' means 24-hour; a format that is not a SimpleDateFormat counts as
            // 24-hour too.
            return TimeLocale((format as? SimpleDateFormat)?.toPattern()?.contains('H') ?: true)
        }
    }
}
