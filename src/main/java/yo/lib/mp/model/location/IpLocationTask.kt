package yo.lib.mp.model.location

import rs.lib.mp.task.Task

/**
 * Stand-in for the location lookup by IP address (its server can't be had here): it finds
 * [answer], none unless set, and records it as the last IP location.
 */
class IpLocationTask(private val info: LocationInfo) : Task() {
    private var location: Location2? = null

    fun getLocationInfo(): Location2? = location

    override fun doStart() {
        val answer = answer
        if (answer != null) {
            location = answer
            info.setLastIpLocation(answer)
        }
        done()
    }

    companion object {
        @JvmField
        var answer: Location2? = null
    }
}
