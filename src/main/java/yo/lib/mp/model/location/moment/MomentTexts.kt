/*
 * Builds translated one-line labels for day length, sunrise and sunset from the day sub-model's
 * sunrise and sunset times; each throws IllegalStateException when that data is not available yet.
 */
package yo.lib.mp.model.location.moment

import rs.lib.mp.locale.Translator
import rs.lib.mp.time.TimeFormat
import rs.lib.mp.time.TimeFormatter
import rs.lib.mp.time.TimeLocale
import rs.lib.mp.time.TimeUtil

object MomentTexts {

    @JvmStatic
    fun dayLength(momentModel: MomentModel): String {
        val text = Translator.get("Day Length")
        val astro = momentModel.day.getSunRiseSet()?: throw IllegalStateException("Required value was null.")
        val sunrise = astro.getSunriseTime()
        val sunset = astro.getSunsetTime()
        // Both times become minutes of the day, and adding a full day before the modulo keeps the
        // span positive when sunset falls before sunrise. Example: sunrise 6:30 (390) and sunset
        // 20:15 (1215) give (1440 + 1215 - 390) % 1440 / 60 = 13.75 hours, while sunrise 22:00 and
        // sunset 2:00 give 4 hours.
        val dayLength = if (TimeUtil.isUndefined(sunrise) || TimeUtil.isUndefined(sunset)) Translator.get("Absent").toLowerCase() else {
            val sunriseMinutes = (60 * TimeUtil.getHours(sunrise)).toFloat() + TimeUtil.getMinutes(sunrise)
            val sunsetMinutes = (60 * TimeUtil.getHours(sunset)).toFloat() + TimeUtil.getMinutes(sunset)
            TimeFormat.formatHours((24 * 60 + sunsetMinutes - sunriseMinutes) % (24 * 60) / 60)
        }
        return "$text $dayLength"
    }

    @JvmStatic
    fun sunrise(momentModel: MomentModel): String {
        val day = momentModel.day
        val astro = day.getSunRiseSet()?: throw IllegalStateException("Required value was null.")
        val sunrise = astro.getSunriseTime()
        // A time of 0 marks a missing sunrise and is shown as the translated word for absent.
        val time = if (sunrise != 0L)  TimeFormatter.format(
                TimeLocale.getDefault(),
                sunrise,
                false,
                true) else Translator.get("Absent").toLowerCase()
        return "${Translator.get("Sunrise")} $time"
    }

    @JvmStatic
    fun sunset(momentModel: MomentModel): String {
        val day = momentModel.day
        val astro = day.getSunRiseSet()?: throw IllegalStateException("Required value was null.")
        val sunset = astro.getSunsetTime()
        val time = if (sunset != 0L)  TimeFormatter.format(
                TimeLocale.getDefault(),
                sunset,
                false,
                true) else Translator.get("Absent").toLowerCase()
        return "${Translator.get("Sunset")} $time"
    }
}
