package yo.lib.mp.model.location.moment

import weather.moment.MomentWeather

/**
 * Keeps the moment's weather the location's current weather while enabled.
 */
class MomentWeatherController(private val model: MomentModel, private val weather: MomentWeather) {
    private var enabled = false

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun validate() {
        // While disabled, the moment's weather keeps its last values.
        if (enabled) weather.assign(model.location.weather)
    }

    fun dispose() = setEnabled(false)
}
