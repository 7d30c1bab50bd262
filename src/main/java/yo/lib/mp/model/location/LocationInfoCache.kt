/*
 * Keeps an in-memory map of locations by canonical id and mirrors saved ones into the "settings"
 * preferences, one JSON string per location under the key "location/" plus its id. save() puts the
 * location in the map and writes its record. load() clears the map and rebuilds it from every such
 * key, so a location that was put but never saved is gone afterwards. Lookups only read the map,
 * so stored locations are found only after load() has run.
 */
package yo.lib.mp.model.location

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import rs.lib.mp.ContextHolder
import rs.lib.mp.geo.EarthPosition

/**
 * The locations met so far, by id; saved ones are kept across starts in the settings.
 */
object LocationInfoCache {
    private val map = HashMap<String, LocationInfo>()

    /** Where the program's settings are kept across starts. */
    @JvmStatic
    fun prefs(): SharedPreferences = ContextHolder.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Puts the location and stores its record. */
    @JvmStatic
    fun save(location: LocationInfo) {
        put(location)
        // putOpt leaves out providers with a null id, and a null countryCode or landscapeId, so
        // load() only ever reads non-null values back.
        val json = JSONObject().put("name", location.getName()).put("timeZone", location.getTimeZone().toDouble())
            .putOpt("countryCode", location.getCountryCode()).putOpt("landscapeId", location.getLandscapeId())
            .put("providers", JSONObject().apply { location.getProviderIds().forEach { (k, v) -> putOpt(k, v) } })
        // Coordinates are written only when there is a position; load() reads both only when
        // latitude is present.
        location.getEarthPosition()?.let { json.put("latitude", it.latitude).put("longitude", it.longitude) }
        location.getStationInfo()?.let { json.put("station", JSONObject().put("id", it.id).put("name", it.name).put("private", it.isPrivate)) }
        // A record already stored for the same id is replaced.
        prefs().edit().putString("location/" + location.getId(), json.toString()).apply()
    }

    /** Reads the stored locations back, in place of those in memory. */
    @JvmStatic
    fun load() {
        map.clear()
        for ((key, value) in prefs().all) {
            if (!key.startsWith("location/")) continue
            val json = JSONObject(value as String)
            val position = if (json.has("latitude")) EarthPosition(json.getDouble("latitude"), json.getDouble("longitude")) else null
            // The id is the key after the 9-character "location/" prefix, e.g. "location/abc"
            // gives "abc".
            val location = LocationInfo(key.substring(9), json.getString("name"), position)
            location.setTimeZone(json.getDouble("timeZone").toFloat())
            // An absent key gives null, matching what save() left out.
            location.setCountryCode(json.optString("countryCode", null))
            location.setLandscapeId(json.optString("landscapeId", null))
            val providers = json.getJSONObject("providers")
            providers.keys().forEach { location.setProviderId(it, providers.getString(it)) }
            json.optJSONObject("station")?.let { location.setStationInfo(StationInfo(it.getString("id"), it.getString("name"), it.getBoolean("private"))) }
            put(location)
        }
    }

    @JvmStatic
    fun put(location: LocationInfo) {
        map[location.getCanonicalId()] = location
    }

    @JvmStatic
    fun getIds(): List<String> = map.keys.toList()

    @JvmStatic
    fun get(id: String?): LocationInfo? = map[id]

    @JvmStatic
    fun findInfo(id: String?): LocationInfo = checkNotNull(map[id]) { "location not cached, id=$id" }

    @JvmStatic
    fun findById(id: String): LocationInfo = map[id] ?: throw IllegalStateException("location not cached, id=$id")
}
