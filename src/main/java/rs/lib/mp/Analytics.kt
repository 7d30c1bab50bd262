package rs.lib.mp

/**
 * Named app events with their parameters, written to the log.
 */
object Analytics {
    @JvmStatic
    fun logEvent(name: String, params: Map<String, String?>) {
        // Events only go to the info log here, with params in map text form.
        Log2.info("event $name $params")
    }
}
