package yo.host.ui.landscape

import yo.lib.mp.model.location.LocationInfoCache

/**
 * Where each of the user's landscapes came from (own or imported), once the landscape storage
 * records it; kept across starts, in the order recorded.
 */
class LandscapeHostSettings {
    enum class LandscapeSourceType { MY, IMPORTED }

    /**
     * Insertion order is the recorded order; setting an id again keeps its place.
     */
    private val sourceTypes = LinkedHashMap<String, LandscapeSourceType>()

    init {
        // One line per landscape: the type name, a space, then the id, e.g. "MY a\nIMPORTED b".
        val stored = LocationInfoCache.prefs().getString("landscape_source_types", null)
        // The id is everything after the first space, so ids may hold spaces; an unknown type name
        // throws IllegalArgumentException.
        stored?.split('\n')?.forEach { sourceTypes[it.substringAfter(' ')] = LandscapeSourceType.valueOf(it.substringBefore(' ')) }
    }

    fun setSourceType(landscapeId: String, type: LandscapeSourceType) {
        sourceTypes[landscapeId] = type
        save()
    }

    /** A removed landscape is forgotten. */
    fun removeSourceType(landscapeId: String) {
        sourceTypes.remove(landscapeId)
        save()
    }

    private fun save() {
        val text = sourceTypes.entries.joinToString("\n") { it.value.name + " " + it.key }
        // An empty map is stored as null, the same as nothing stored, so loading never splits an
        // empty string.
        LocationInfoCache.prefs().edit().putString("landscape_source_types", text.ifEmpty { null }).apply()
    }

    fun hasSourceTypes(): Boolean = sourceTypes.isNotEmpty()

    fun isStorageEnabled(): Boolean = hasSourceTypes()

    fun isOfSourceType(landscapeId: String, type: LandscapeSourceType): Boolean = sourceTypes[landscapeId] == type

    fun isLandscapeOfSource(landscapeId: String, type: LandscapeSourceType): Boolean = isOfSourceType(landscapeId, type)

    /** The landscape ids recorded with this source type, in the order they were recorded. */
    fun getIds(type: LandscapeSourceType): List<String> = sourceTypes.filterValues { it == type }.keys.toList()
}
