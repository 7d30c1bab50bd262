package yo.lib.mp.model.location

/**
 * A place to show weather for: its id and name.
 */
class Location2(private val id: String, private val name: String) {
    fun getId(): String = id

    fun getCanonicalId(): String = id

    fun formatTitle(): String = name
}
