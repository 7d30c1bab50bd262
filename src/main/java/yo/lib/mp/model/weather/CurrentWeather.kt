package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.time.TimeUtil

/**
 * Current weather read from the server's "weather" object: temperature (Celsius), sky and update
 * time (ms, from its "value" text).
 */
class CurrentWeather {
    /**
     * NaN means no temperature was read; formatTemperature then returns null.
     */
    var temperature = Float.NaN
    var clouds: String? = null
    /**
     * Observable, so listeners hear of each new update time. It stays 0 until the first read.
     */
    val updateTime = ObservableValue(0L)

    fun readJson(json: JsonObject) {
        temperature = JsonUtil.getFloat(JsonUtil.findObject(json, "temperature"), "value")
        clouds = JsonUtil.getString(JsonUtil.findObject(json, "sky"), "clouds")
        updateTime.value = TimeUtil.fromJson(JsonUtil.getString(JsonUtil.findObject(json, "updateTime"), "value"))
    }
}
