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
    fun getIds(): List<String> = map.keys.toList()

    @JvmStatic
    fun get(id: String?): Location2? = map[id]

    @JvmStatic
    fun findInfo(id: String?): Location2 = checkNotNull(map[id]) { "location not cached, id=$id" }

    @JvmStatic
    fun findById(id: String): Location2 = map[id] ?: throw IllegalStateException("location not cached, id=$id")
}
