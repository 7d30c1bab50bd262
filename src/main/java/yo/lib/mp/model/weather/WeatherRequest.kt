/*
 * Describes one weather download: location and stream are fixed, provider and station can change,
 * and a client item and force-update flag go along; WeatherDownloadTask turns all of them into
 * query parameters.
 */
package yo.lib.mp.model.weather

/**
 * What weather to download: location, stream ("current"/"forecast"), provider and station.
 */
class WeatherRequest(val locationId: String, val stream: String, private var providerId: String?) {
    var clientItem = ""
    var forceUpdate = false
    private var stationId: String? = null

    fun setProviderId(id: String?) {
        providerId = id
    }

    fun getProviderId() = providerId

    fun setStationId(id: String?) {
        stationId = id
    }

    fun getStationId() = stationId

    fun getSummary() = "locationId=$locationId, stream=$stream, provider=$providerId, station=$stationId"
}
