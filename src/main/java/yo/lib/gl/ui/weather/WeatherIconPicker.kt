package yo.lib.gl.ui.weather

import yo.lib.mp.model.weather.CurrentWeather

/**
 * Picks the weather icon index for the sky, day or night.
 */
class WeatherIconPicker {
    /**
     * Only "clear" has a day and a night icon; any other cloud value shows as cloudy.
     */
    fun pickForDayTime(weather: CurrentWeather, isNight: Boolean): Int = when (weather.clouds) {
        null -> WeatherIcon.UNSUPPORTED
        "clear" -> if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
        else -> WeatherIcon.CLOUDY
    }
}
