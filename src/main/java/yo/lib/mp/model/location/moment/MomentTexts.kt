package yo.lib.mp.model.location.moment

import rs.lib.mp.locale.Strings
import rs.lib.mp.time.TimeFormat
import rs.lib.mp.time.TimeFormatter
import rs.lib.mp.time.TimeLocale
import rs.lib.mp.time.TimeUtils

object MomentTexts {

    @JvmStatic
    fun dayLength(momentModel: MomentModel): String {
        val text = Strings.get("Day Length")
        // Throws if the day has no sunrise/sunset data yet.
        val astro = momentModel.day.getSunRiseSet()?: throw IllegalStateException("Required value was null.")
        val bb = astro.getSunriseTime()
        val ee = astro.getSunsetTime()
        // Either time undefined (polar day or night) shows "absent" instead of a length.
        val dayLength = if (TimeUtils.isUndefined(bb) || TimeUtils.isUndefined(ee)) Strings.get("Absent").toLowerCase() else {
            val bt = (60 * TimeUtils.getHours(bb)).toFloat() + TimeUtils.getMinutes(bb)
            val et = (60 * TimeUtils.getHours(ee)).toFloat() + TimeUtils.getMinutes(ee)
            // Adding 24*60 before the modulo handles a sunset past midnight: rise 20:00, set 02:00
            // gives (1440+120-1200)%1440/60 = 6 hours.
            TimeFormat.formatHours((24 * 60 + et - bt) % (24 * 60) / 60)
        }
        return "$text $dayLength"
    }

    @JvmStatic
    fun sunrise(momentModel: MomentModel): String {
        val day = momentModel.day
        val astro = day.getSunRiseSet()?: throw IllegalStateException("Required value was null.")
        val bb = astro.getSunriseTime()
        // Sunrise 0 stands for "no sunrise" and shows "absent".
        val stime = if (bb != 0L)  TimeFormatter.format(
                TimeLocale.getDefault(),
                bb,
                false,
                true) else Strings.get("Absent").toLowerCase()
        return "${Strings.get("Sunrise")} $stime"
    }

    @JvmStatic
    fun sunset(momentModel: MomentModel): String {
        val day = momentModel.day
        val astro = day.getSunRiseSet()?: throw IllegalStateException("Required value was null.")
        val ee = astro.getSunsetTime()
        // Sunset 0 stands for "no sunset" and shows "absent".
        val etime = if (ee != 0L)  TimeFormatter.format(
                TimeLocale.getDefault(),
                ee,
                false,
                true) else Strings.get("Absent").toLowerCase()
        return "${Strings.get("Sunset")} $etime"
    }
}
