package yo.lib.mp.model.location

/**
 * The locations met so far, by id.
 */
object LocationInfoCache {
    private val map = HashMap<String, Location2>()

    @JvmStatic
    fun put(location: Location2) {
        map[location.getCanonicalId()] = location
    }

    @JvmStatic
    fun findById(id: String): Location2 = map[id] ?: throw IllegalStateException("location not cached, id=$id")
}
