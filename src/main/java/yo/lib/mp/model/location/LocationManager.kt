package yo.lib.mp.model.location

import java.util.Locale
import platform.android.weather.data.provider.WeatherProviders
import rs.lib.mp.location.LocationMonitor

/**
 * The user's home location: a chosen location or the device's (geo) one. Changes wait for
 * commit(). It also keeps the last location found from the IP address, and resolves "#home" and
 * each location's weather provider. What is committed is kept across starts; load() reads it back.
 */
class LocationManager(private val geoLocationMonitor: LocationMonitor) {
    /** The IP-detected location, by id. */
    class IpLocation(private val locationId: String?) {
        fun getLocationId(): String? = locationId
    }

    /**
     * The committed value; the pending fields hold changes until commit().
     */
    var locationId: String? = null
        private set
    var isGeoLocationEnabled = false
        private set
    private var pendingLocationId: String? = null
    private var pendingGeoLocationEnabled = false
    private var lastIpLocation: IpLocation? = null

    fun setGeoLocationEnabled(value: Boolean) {
        pendingGeoLocationEnabled = value
    }

    /**
     * The location is cached at once but becomes home only on commit().
     */
    fun applyLocation(location: LocationInfo) {
        LocationInfoCache.put(location)
        pendingLocationId = location.getId()
    }

    fun commit() {
        locationId = pendingLocationId
        // homeId lives in the companion, so every LocationManager shares it.
        homeId = locationId
        isGeoLocationEnabled = pendingGeoLocationEnabled
        // The home record is saved only if the id is cached; a null id saves nothing.
        LocationInfoCache.get(locationId)?.save()
        // geo_landscape_id stores the applied landscape, not one still pending in GeoLocationInfo.
        LocationInfoCache.prefs().edit().putString("home_id", locationId).putBoolean("geo_enabled", isGeoLocationEnabled)
            .putString("geo_landscape_id", geoLocationInfo.getLandscapeId()).apply()
    }

    /** Reads the committed home and the last IP location back from the settings. */
    fun load() {
        val prefs = LocationInfoCache.prefs()
        pendingLocationId = prefs.getString("home_id", null)
        pendingGeoLocationEnabled = prefs.getBoolean("geo_enabled", false)
        // Load sets pending and committed state alike, so nothing is left waiting for commit().
        locationId = pendingLocationId
        homeId = locationId
        isGeoLocationEnabled = pendingGeoLocationEnabled
        // The landscape goes through the pending value, and apply() makes it current at once.
        geoLocationInfo.setLandscapeId(prefs.getString("geo_landscape_id", null))
        geoLocationInfo.apply()
        lastIpLocation = prefs.getString("ip_location_id", null)?.let { IpLocation(it) }
    }

    /** The device (geo) location's own settings; a landscape change waits for apply(). */
    class GeoLocationInfo {
        private var landscapeId: String? = null
        private var pendingLandscapeId: String? = null

        fun getLandscapeId(): String? = landscapeId

        fun setLandscapeId(value: String?) {
            pendingLandscapeId = value
        }

        fun apply() {
            landscapeId = pendingLandscapeId
        }
    }

    private val geoLocationInfo = GeoLocationInfo()

    fun getGeoLocationInfo(): GeoLocationInfo = geoLocationInfo

    private var invalid = false

    /** Marks the locations as changed; the next apply() commits. */
    fun invalidate() {
        invalid = true
    }

    fun apply() {
        // Repeated apply() calls commit only once per invalidate().
        if (!invalid) return
        invalid = false
        commit()
    }

    fun getLastIpLocation(): IpLocation? = lastIpLocation

    fun setLastIpLocation(location: LocationInfo) {
        // Saved as a full location so it is cached and kept across starts.
        location.save()
        lastIpLocation = IpLocation(location.getId())
        LocationInfoCache.prefs().edit().putString("ip_location_id", location.getId()).apply()
    }

    fun createIpLocationTask(): IpLocationTask = IpLocationTask(this)

    fun getGeoLocationMonitor(): LocationMonitor = geoLocationMonitor

    /** The id of the location this info stands for: the home location. */
    fun getId(): String = HOME_ID

    /**
     * Only "#home" is mapped; it gives null until a home is loaded or committed.
     */
    fun resolveId(locationId: String?): String? = if (HOME_ID == locationId) homeId else locationId

    /** The location's own provider for the stream, else the global choice or default. */
    fun resolveProviderId(locationId: String?, stream: String): String? {
        // A location's own provider wins; an unknown location falls back to the global choice.
        return LocationInfoCache.get(resolveId(locationId))?.getProviderId(stream)
            ?: WeatherProviders.resolveProviderId(stream)
    }

    companion object {
        const val HOME_ID = "#home"

        /** Id of the home location. */
        @JvmStatic
        var homeId: String? = null

        @JvmStatic
        fun formatCoordinate(value: Double): String = String.format(Locale.US, "%.4f", value)
    }
}
