/*
 * Tests DebugWeatherUtil, which rewrites the timestamps in weather JSON so that current weather
 * starts at a given moment and a forecast starts now. Each test checks that the gaps between the
 * times stay the same, that other values are untouched and that missing fields stay missing. The
 * helpers parse JSON text and read a timestamp under a key as a millisecond time.
 */
package yo.lib.debug

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.time.TimeUtil

class DebugWeatherUtilTest {
    private fun obj(text: String) = JsonUtil.parse(text).jsonObject
    /**
     * The result is compared with sums of milliseconds such as start + 6 * 3600000, so
     * TimeUtil.fromJson yields epoch milliseconds.
     */
    private fun time(json: JsonObject?, key: String) = TimeUtil.fromJson(JsonUtil.getString(json, key))

    @Test
    fun currentWeatherIsShiftedToStartTime() {
        val json = obj("""{"observationTime":{"value":"2020-01-01T10:00:00Z"},"downloadTime":"2020-01-01T10:05:00Z",
            "updateTime":{"value":"2020-01-01T09:00:00Z"},"temperature":{"value":"-3"}}""")
        // Observation 10:00 moves to 12:00, a shift of 2 h 1 year 5 months. Download 10:05 keeps
        // its +5 min (12:05) and update 09:00 keeps its -1 h (11:00).
        val result = DebugWeatherUtil.adjustCurrentDomStartTime(json, TimeUtil.fromJson("2021-06-01T12:00:00Z"))
        assertEquals("2021-06-01T12:05:00Z", JsonUtil.getString(result, "downloadTime"))
        assertEquals("2021-06-01T11:00:00Z", JsonUtil.getString(JsonUtil.getObject(result, "updateTime"), "value"))
        assertEquals("2021-06-01T12:00:00Z", JsonUtil.getString(JsonUtil.getObject(result, "observationTime"), "value"))
        assertEquals(json["temperature"], result["temperature"])
    }

    @Test
    fun forecastIsShiftedToStartNow() {
        // A null forecast gives null.
        assertNull(DebugWeatherUtil.adjustForecastDomStartTime(null, 0f))
        val forecast = obj("""{"downloadTime":"2020-01-01T01:00:00Z","updateTime":{"value":"2020-01-01T02:00:00Z"},
            "lastUpdateTime":{"value":"2020-01-01T03:00:00Z"},"nextUpdateTime":{"value":"2020-01-01T04:00:00Z"},
            "intervals":{"finish":"2020-01-02T00:00:00Z","interval":[
              {"start":"2020-01-01T00:00:00Z","finish":"2020-01-01T06:00:00Z"},{"start":"2020-01-01T06:00:00Z"}]}}""")
        val now = System.currentTimeMillis()
        // The first interval start (00:00) becomes now. Download 01:00 becomes start + 1 h, next
        // update 04:00 becomes start + 4 h, and the intervals finish on the next day becomes start
        // + 24 h.
        val result = DebugWeatherUtil.adjustForecastDomStartTime(forecast, 2f)!!
        val intervals = JsonUtil.getObject(result, "intervals")
        val list = JsonUtil.getArray(intervals, "interval")!!.map { it.jsonObject }
        val start = time(list[0], "start")
        // Now is read before the call, so up to 2000 ms of difference is allowed.
        assertEquals(now.toDouble(), start.toDouble(), 2000.0)
        val h = 3600000L
        assertEquals(start + 6 * h, time(list[0], "finish"))
        assertEquals(start + 6 * h, time(list[1], "start"))
        // The second interval had no finish, and none is added.
        assertNull(JsonUtil.getString(list[1], "finish"))
        assertEquals(start + 24 * h, time(intervals, "finish"))
        assertEquals(start + h, time(result, "downloadTime"))
        assertEquals(start + 4 * h, time(JsonUtil.getObject(result, "nextUpdateTime"), "value"))
        // The input's interval array still has its two entries after the call.
        assertEquals(2, forecast["intervals"]!!.jsonObject["interval"]!!.jsonArray.size)
    }
}
