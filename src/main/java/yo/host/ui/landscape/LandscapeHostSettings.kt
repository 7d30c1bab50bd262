package yo.host.ui.landscape

/** Where each of the user's landscapes came from (own or imported), once the landscape storage records it. */
class LandscapeHostSettings {
    enum class LandscapeSourceType { MY, IMPORTED }

    private val sourceTypes = LinkedHashMap<String, LandscapeSourceType>()

    fun setSourceType(landscapeId: String, type: LandscapeSourceType) {
        sourceTypes[landscapeId] = type
    }

    fun hasSourceTypes(): Boolean = sourceTypes.isNotEmpty()

    fun isStorageEnabled(): Boolean = hasSourceTypes()

    fun isOfSourceType(landscapeId: String, type: LandscapeSourceType): Boolean = sourceTypes[landscapeId] == type

    fun isLandscapeOfSource(landscapeId: String, type: LandscapeSourceType): Boolean = isOfSourceType(landscapeId, type)

    /** The landscape ids recorded with this source type, in the order they were recorded. */
    fun getIds(type: LandscapeSourceType): List<String> = sourceTypes.filterValues { it == type }.keys.toList()
}
