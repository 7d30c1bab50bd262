package yo.lib.mp.model.weather

import kotlin.math.roundToInt

/**
 * Weather text formatting.
 */
object WeatherUtil {
    /** "12°" (with the unit when [withUnit]); null when there is no temperature. */
    @JvmStatic
    @JvmOverloads
    fun formatTemperature(weather: CurrentWeather, withUnit: Boolean, fahrenheit: Boolean = false): String? {
        val t = weather.temperature
        if (t.isNaN()) return null
        // Converts before rounding, e.g. 20.3 °C gives 68.54 °F, shown as 69.
        val value = if (fahrenheit) t * 9 / 5 + 32 else t
        return value.roundToInt().toString() + "°" + if (withUnit) (if (fahrenheit) "F" else "C") else ""
    }
}
