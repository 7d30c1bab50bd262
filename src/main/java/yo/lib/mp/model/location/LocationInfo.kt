package yo.lib.mp.model.location

import rs.lib.mp.location.LocationMonitor

/**
 * The user's home location: a chosen location or the device's (geo) one. Changes wait for
 * commit(). It also keeps the last location found from the IP address.
 */
class LocationInfo(private val geoLocationMonitor: LocationMonitor) {
    /** The IP-detected location, by id. */
    class IpLocation(private val locationId: String?) {
        fun getLocationId(): String? = locationId
    }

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

    fun applyLocation(location: Location2) {
        LocationInfoCache.put(location)
        pendingLocationId = location.getId()
    }

    fun commit() {
        locationId = pendingLocationId
        isGeoLocationEnabled = pendingGeoLocationEnabled
    }

    fun getLastIpLocation(): IpLocation? = lastIpLocation

    fun setLastIpLocation(location: Location2) {
        LocationInfoCache.put(location)
        lastIpLocation = IpLocation(location.getId())
    }

    fun createIpLocationTask(): IpLocationTask = IpLocationTask(this)

    fun getGeoLocationMonitor(): LocationMonitor = geoLocationMonitor
}
