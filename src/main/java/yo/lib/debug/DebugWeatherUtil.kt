/*
 * Shifts the timestamps in weather JSON by one offset so that stored observation or forecast data
 * appears to start at a chosen time. Each method reads the time fields through JsonUtil and
 * TimeUtil, makes mutable copies of the objects it touches, writes shifted values into them and
 * builds a new JsonObject from them. The input object is only read. adjustCurrentDomStartTime
 * takes its offset from the observation time, while adjustForecastDomStartTime takes it from the
 * first interval's start and an hour offset.
 */
package yo.lib.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.time.TimeUtil

object DebugWeatherUtil {
    /**
     * The offset dt is startTime minus the observation time. With an observation at 10:00 and
     * startTime at 12:00, dt is two hours, so a downloadTime of 10:05 becomes 12:05. A missing
     * observationTime or updateTime object fails checkNotNull with IllegalStateException.
     */
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, startTime: Long): JsonObject {
        val mutableMap = json.toMutableMap()
        val dt = startTime - TimeUtil.fromJson(JsonUtil.getString(JsonUtil.getObject(json, "observationTime"), "value"))
        // The observation moves to startTime, and downloadTime and updateTime move by the same dt.
        val mutableObservationTimeJson = checkNotNull(JsonUtil.getObject(json, "observationTime")).toMutableMap()
        JsonUtil.putValue(mutableObservationTimeJson, "value", TimeUtil.toJsonValue(startTime))
        mutableMap.put("observationTime", JsonObject(mutableObservationTimeJson))
        JsonUtil.putValue(mutableMap, "downloadTime", TimeUtil.toJsonValue(TimeUtil.fromJson(JsonUtil.getString(json, "downloadTime")) + dt))

        var updateTime = TimeUtil.fromJson(JsonUtil.getString(JsonUtil.getObject(json, "updateTime"), "value"))
        updateTime += dt
        var updateTimeJson = checkNotNull(JsonUtil.getObject(json, "updateTime"))
        // updateTime keeps all its other fields; only its value entry is replaced.
        val mutableUpdateTimeJson = updateTimeJson.toMutableMap()
        JsonUtil.putValue(mutableUpdateTimeJson, "value", TimeUtil.toJsonValue(updateTime))
        mutableMap.put("updateTime", JsonObject(mutableUpdateTimeJson))

        return JsonObject(mutableMap)
    }

    /**
     * Returns null for a null forecast. Index 0 of intervals.interval supplies the reference
     * start, so the array must hold at least one JsonObject; an empty array throws. Every interval
     * start, any interval finish, intervals.finish, downloadTime, updateTime, lastUpdateTime and
     * nextUpdateTime move by the same dt.
     */
    @JvmStatic
    fun adjustForecastDomStartTime(forecast: JsonObject?, hourOffset: Float): JsonObject? {
        if (forecast == null) return null
        val forecastMap = forecast.toMutableMap()
        val intervalsJson = checkNotNull(JsonUtil.getObject(forecast, "intervals"))
        val mutableIntervals = intervalsJson.toMutableMap()
        forecastMap.put("intervals", JsonObject(mutableIntervals))
        var intervalsJsonArray = checkNotNull(JsonUtil.getArray(intervalsJson, "interval"))
        val mutableIntervalsArray = intervalsJsonArray.toMutableList()
        // The copied list is emptied here and refilled by the loop, which reads each interval from
        // the unchanged intervalsJsonArray.
        mutableIntervalsArray.clear()
        JsonUtil.putArray(mutableIntervals, "interval", JsonArray(mutableIntervalsArray))

        val firstIntervalJson = intervalsJsonArray[0] as JsonObject
        val intervalStart = TimeUtil.fromJson(JsonUtil.getString(firstIntervalJson, "start"))
        // dt is the millisecond shift that moves the first start from toMillis(intervalStart) to
        // toMillis(hoursToTime(hourOffset)) minus 3,600,000 per hour of hourOffset. For an
        // hourOffset of 1.5, that last term is 5,400,000. toLong drops any fractional
        // milliseconds.
        val dt = TimeUtil.toMillis(TimeUtil.hoursToTime(hourOffset)) - TimeUtil.toMillis(intervalStart) - (3600000L * hourOffset).toLong()

        for (i in 0 until intervalsJsonArray.size) {
            val intervalJson = intervalsJsonArray[i] as JsonObject
            var start = TimeUtil.fromJson(JsonUtil.getString(intervalJson, "start"))
            start += dt
            val mutableIntervalJson = intervalJson.toMutableMap()
            JsonUtil.putValue(mutableIntervalJson, "start", TimeUtil.toJsonValue(start))
            mutableIntervalsArray.add(JsonObject(mutableIntervalJson))

            val finishString = JsonUtil.getString(intervalJson, "finish")
            // finish is optional per interval; an interval without it only gets a shifted start.
            if (finishString != null) {
                JsonUtil.putValue(mutableIntervalJson, "finish", TimeUtil.toJsonValue(TimeUtil.fromJson(finishString) + dt))
            }
        }

        JsonUtil.putValue(forecastMap, "downloadTime", TimeUtil.toJsonValue(TimeUtil.fromJson(JsonUtil.getString(forecast, "downloadTime")) + dt))
        JsonUtil.putValue(mutableIntervals, "finish", TimeUtil.toJsonValue(TimeUtil.fromJson(JsonUtil.getString(intervalsJson, "finish")) + dt))

        var updateTime = TimeUtil.fromJson(JsonUtil.getString(JsonUtil.getObject(forecast, "updateTime"), "value"))
        updateTime += dt
        var updateTimeJson = checkNotNull(JsonUtil.getObject(forecast, "updateTime"))
        val mutableUpdateTimeJson = updateTimeJson.toMutableMap()
        JsonUtil.putValue(mutableUpdateTimeJson, "value", TimeUtil.toJsonValue(updateTime))
        forecastMap.put("updateTime", JsonObject(mutableUpdateTimeJson))

        var lastUpdateTime = TimeUtil.fromJson(JsonUtil.getString(JsonUtil.getObject(forecast, "lastUpdateTime"), "value"))
        lastUpdateTime += dt
        var lastUpdateTimeJson = checkNotNull(JsonUtil.getObject(forecast, "lastUpdateTime"))
        val mutableLastUpdateTimeJson = lastUpdateTimeJson.toMutableMap()
        JsonUtil.putValue(mutableLastUpdateTimeJson, "value", TimeUtil.toJsonValue(lastUpdateTime))
        forecastMap.put("lastUpdateTime", JsonObject(mutableLastUpdateTimeJson))

        var nextUpdateTime = TimeUtil.fromJson(JsonUtil.getString(JsonUtil.getObject(forecast, "nextUpdateTime"), "value"))
        nextUpdateTime += dt
        var nextUpdateTimeJson = checkNotNull(JsonUtil.getObject(forecast, "nextUpdateTime"))
        val mutableNextUpdateTimeJson = nextUpdateTimeJson.toMutableMap()
        JsonUtil.putValue(mutableNextUpdateTimeJson, "value", TimeUtil.toJsonValue(nextUpdateTime))
        forecastMap.put("nextUpdateTime", JsonObject(mutableNextUpdateTimeJson))

        return JsonObject(forecastMap)
    }
}
