package yo.lib.mp.model.location

import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.server.YoServer

/**
 * Finds this machine's location by its IP address from the app's server (`request=ip_location`),
 * and records it as the last IP location.
 */
class IpLocationTask(private val manager: LocationManager) : JsonDownloadTask(
    YoServer.getServerUrl() + "?request=ip_location&output=json&cid=" + YoServer.getClientId()
) {
    private var location: LocationInfo? = null

    fun getLocationInfo(): LocationInfo? = location

    override fun onJsonReady() {
        // With no location object or no id, location stays null and nothing is recorded.
        val place = JsonUtil.findObject(json, "location") ?: return
        val id = JsonUtil.getString(place, "id") ?: return
        // The name falls back to the id, and a missing time zone reads as 0 hours.
        val answer = LocationInfo(id, JsonUtil.getString(place, "name") ?: id, JsonUtil.getDouble(place, "latitude"),
            JsonUtil.getDouble(place, "longitude"), JsonUtil.getDouble(place, "timeZone", 0.0).toFloat(), JsonUtil.getString(place, "countryCode"))
        location = answer
        // Saved as well, so the last IP location is kept across starts.
        manager.setLastIpLocation(answer)
    }
}
