package yo.lib.gl.ui.weather

/**
 * Weather icon indices, in the order of the weather_icon_N drawables.
 */
object WeatherIcon {
    /**
     * The icon for weather with no cloud data.
     */
    const val UNSUPPORTED = 0
    const val CLEAR = 1
    const val CLEAR_NIGHT = 2
    const val CLOUDY = 3
}
