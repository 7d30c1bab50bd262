package rs.lib.mp.location

import rs.lib.mp.task.Task

/**
 * A task that finds one device location; the location is null when none is known.
 */
abstract class LocationTask : Task() {
    private var location: GeoLocation? = null

    fun getLocation(): GeoLocation? = location

    /**
     * Null means no location is known.
     */
    fun setLocation(value: GeoLocation?) {
        location = value
    }
}
