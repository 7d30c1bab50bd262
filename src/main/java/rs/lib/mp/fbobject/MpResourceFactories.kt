package rs.lib.mp.fbobject

/**
 * The resource factories, by resource id.
 */
object MpResourceFactories {
    /**
     * Concurrent, so different threads may register and look up at the same time.
     */
    private val map = java.util.concurrent.ConcurrentHashMap<String, MpResourceFactory<*>>()

    @JvmStatic
    fun getMap(): MutableMap<String, MpResourceFactory<*>> = map
}
