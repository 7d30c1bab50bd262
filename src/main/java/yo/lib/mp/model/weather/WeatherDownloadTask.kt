/*
 * Builds a query on the server's base address from a WeatherRequest and hands it to the JSON
 * download base class, keeping the request for whoever handles the result.
 */
package yo.lib.mp.model.weather

import rs.lib.mp.json.JsonDownloadTask
import yo.lib.mp.model.server.YoServer

/**
 * Downloads the weather JSON of a [WeatherRequest] from the app's server.
 */
class WeatherDownloadTask(private val request: WeatherRequest) : JsonDownloadTask(buildUrl(request)) {
    fun getRequest() = request

    companion object {
        private fun buildUrl(r: WeatherRequest): String {
            val sb = StringBuilder(YoServer.getServerUrl())
            sb.append("?request=weather&location=").append(r.locationId).append("&output=json")
            // The parameter is named after the stream, e.g. stream "current" with no provider
            // gives "&current_provider=".
            sb.append("&").append(r.stream).append("_provider=").append(r.getProviderId() ?: "")
            r.getStationId()?.let { sb.append("&station=").append(it) }
            sb.append("&client_item=").append(r.clientItem).append("&cid=").append(YoServer.getClientId())
            if (r.forceUpdate) sb.append("&force_update=true")
            return sb.toString()
        }
    }
}
