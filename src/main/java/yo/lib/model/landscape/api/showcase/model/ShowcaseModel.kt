package yo.lib.model.landscape.api.showcase.model

import data.entity.ShowcaseEntity
import data.entity.ShowcaseGroupEntity
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.time.TimeUtil

/**
 * The landscape showcase: the server's catalogue of landscape groups, with each group's local state
 * (first seen, new, notified) and when the server version was last checked.
 */
class ShowcaseModel {
    var id = 0L
        private set
    /** When the server catalogue was taken, ms. */
    var timestamp = 0L
        private set
    var versionCheckTimestamp = 0L
    var serverJsonString = ""
        private set
    /**
     * Before any load: id 0, no version timestamp and no groups.
     */
    var serverModel = ServerShowcaseModel(0, null, emptyList())
        private set
    val groups = mutableListOf<GroupModel>()
    /**
     * Set by the first setServer and never cleared; it also decides whether groups that show up
     * later count as new.
     */
    private var loaded = false

    val groupCount: Int
        get() = groups.size

    fun isLoaded() = loaded

    /**
     * True once more than a day has passed since the last check; a zero check time always counts
     * as timed out.
     */
    fun isVersionCheckTimedOut() = TimeUtil.now() - versionCheckTimestamp > VERSION_CHECK_INTERVAL_MS

    /** Takes a downloaded catalogue; known groups keep their local state, the others come in as new. */
    fun updateWithServerJson(json: String, server: ServerShowcaseModel) {
        // Taken before setServer clears the groups. Groups the server no longer lists lose their
        // local state.
        val locals = groups.associate { it.groupId to it.localModel }
        // A group first met after an earlier load is marked new; on the very first load nothing is
        // new.
        setServer(json, server, TimeUtil.now()) { locals[it] ?: LocalGroupModel(TimeUtil.now(), loaded, false) }
    }

    /** Takes the stored showcase; throws SerializationException on malformed stored JSON. */
    fun read(entity: ShowcaseEntity, groupEntities: List<ShowcaseGroupEntity>) {
        // Both parses run before setServer, so malformed stored JSON throws before any field of
        // this model changes.
        val locals = groupEntities.associate { it.groupId to LocalGroupModel.fromJson(JsonUtil.parse(it.json)) }
        val server = ServerShowcaseModel.fromJson(JsonUtil.parse(entity.serverJson))
        // Stored groups with no local record come in as not new and not notified.
        setServer(entity.serverJson, server, TimeUtil.fromJson(entity.timestamp)) { locals[it] ?: LocalGroupModel(TimeUtil.now(), false, false) }
        // setServer leaves this alone, so a download keeps the time of the previous version check.
        versionCheckTimestamp = entity.versionCheckTimestamp
    }

    private fun setServer(json: String, server: ServerShowcaseModel, time: Long, local: (Long) -> LocalGroupModel) {
        id = server.id
        timestamp = time
        serverJsonString = json
        serverModel = server
        val list = server.groups.map { GroupModel(it.id, it, local(it.id)) }
        groups.clear()
        groups.addAll(list)
        loaded = true
    }

    companion object {
        /**
         * 24 × 3600 × 1000 = 86,400,000 ms.
         */
        const val VERSION_CHECK_INTERVAL_MS = 24 * 3600 * 1000L
    }
}

/** A showcase group: the server's part and the local state. */
class GroupModel(val groupId: Long, val serverModel: ServerGroupModel, val localModel: LocalGroupModel)

/** What this device keeps about a group: when it was first seen, whether it is new and the user was told. */
class LocalGroupModel(val timestamp: Long, @JvmField var isNew: Boolean, @JvmField var isNotified: Boolean) {
    /**
     * Keys must match those read by fromJson below.
     */
    fun toJson(): JsonElement = JsonObject(mapOf("timestamp" to JsonPrimitive(timestamp), "new" to JsonPrimitive(isNew),
        "notified" to JsonPrimitive(isNotified)))

    companion object {
        // Missing keys read as timestamp 0, not new and not notified.
        fun fromJson(json: JsonElement) = LocalGroupModel(JsonUtil.getDouble(json, "timestamp", 0.0).toLong(),
            JsonUtil.getBoolean(json, "new", false), JsonUtil.getBoolean(json, "notified", false))
    }
}

/** The server's showcase: id, version timestamp and groups. */
class ServerShowcaseModel(val id: Long, val versionTimestamp: String?, val groups: List<ServerGroupModel>) {
    companion object {
        /**
         * A missing id gives 0 and missing groups an empty list. Each group element must be a JSON
         * object, or jsonObject throws.
         */
        fun fromJson(json: JsonElement) = ServerShowcaseModel(JsonUtil.getDouble(json, "id", 0.0).toLong(),
            JsonUtil.getString(json, "versionTimestamp"),
            JsonUtil.getArray(json, "groups")?.map { ServerGroupModel.fromJson(it.jsonObject) } ?: emptyList())
    }
}

/** The server's answer to a version check. */
class ServerShowcaseVersionModel(val versionTimestamp: String?) {
    companion object {
        fun fromJson(json: JsonElement) = ServerShowcaseVersionModel(JsonUtil.getString(json, "versionTimestamp"))
    }
}

/** A group of the server's showcase and its landscapes. */
class ServerGroupModel(val id: Long, val name: String?, private val premium: Boolean, val landscapes: List<ShowcaseLandscapeModel>) {
    fun isPremium() = premium

    companion object {
        /**
         * A missing premium flag reads as false, and missing landscapes as an empty list.
         */
        fun fromJson(json: JsonObject) = ServerGroupModel(JsonUtil.getDouble(json, "id", 0.0).toLong(), JsonUtil.getString(json, "name"),
            JsonUtil.getBoolean(json, "premium", false), JsonUtil.getArray(json, "landscapes")?.map { ShowcaseLandscapeModel.fromJson(it) } ?: emptyList())
    }
}

/** A landscape in the showcase: id, name, premium flag, download count and its view ids. */
class ShowcaseLandscapeModel(val id: String, private val name: String?, private val premium: Boolean?, private val downloads: Int,
                             private val views: List<String>) {
    fun getName() = name
    fun isPremium() = premium
    fun getDownloads() = downloads
    fun hasView(viewId: String) = viewId in views

    companion object {
        /**
         * premium stays null unless its content is exactly "true" or "false". Every views element
         * must be a primitive, or the cast throws.
         */
        fun fromJson(json: JsonElement) = ShowcaseLandscapeModel(JsonUtil.getString(json, "id") ?: "", JsonUtil.getString(json, "name"),
            (JsonUtil.findElement(json, "premium") as? JsonPrimitive)?.content?.toBooleanStrictOrNull(), JsonUtil.getInt(json, "downloads", 0),
            JsonUtil.getArray(json, "views")?.map { (it as JsonPrimitive).content } ?: emptyList())
    }
}
