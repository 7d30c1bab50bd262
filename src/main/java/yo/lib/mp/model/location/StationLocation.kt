package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * Where a weather station stands, read from the station list.
 */
class StationLocation(val latitude: Double, val longitude: Double) {
    companion object {
        /** Null when the station has no coordinates. */
        @JvmStatic
        fun fromJson(json: JsonObject): StationLocation? {
            val latitude = JsonUtil.getDouble(json, "latitude")
            val longitude = JsonUtil.getDouble(json, "longitude")
            // If either coordinate is NaN, there is no location.
            if (latitude.isNaN() || longitude.isNaN()) return null
            return StationLocation(latitude, longitude)
        }

        @JvmStatic fun formatName(name: String): String = name.trim()
        /**
         * Ids are trimmed and upper-cased, e.g. " abc1 " gives "ABC1".
         */
        @JvmStatic fun formatId(id: String): String = id.trim().uppercase()
    }
}
