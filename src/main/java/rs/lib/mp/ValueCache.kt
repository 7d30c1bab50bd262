package rs.lib.mp

/**
 * Values kept by key; the owner clears it when it grows.
 */
class ValueCache(capacity: Int) {
    /**
     * Capacity only sizes the map at first; nothing evicts, so the owner must clear.
     */
    private val map = HashMap<String, Any?>(capacity)

    fun get(key: String): Any? = map[key]

    fun put(key: String, value: Any?) {
        map[key] = value
    }

    fun size(): Int = map.size

    fun clear() = map.clear()
}
