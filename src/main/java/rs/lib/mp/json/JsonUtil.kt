package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/**
 * JSON readers and writers over kotlinx.serialization: readers look a key up in an object (any
 * other element reads as absent), writers fill the mutable map behind a JsonObject.
 */
object JsonUtil {
    /** Lenient, so that hand-written texts with unquoted keys and strings parse too. */
    private val format = Json { isLenient = true }

    /**
     * Throws SerializationException on malformed text; parseObject is the form that returns null
     * instead.
     */
    @JvmStatic fun parse(text: String): JsonElement = format.parseToJsonElement(text)
    @JvmStatic fun parseJson(text: String): JsonElement = parse(text)

    /** Null when the text is not JSON or not an object. */
    @JvmStatic
    fun parseObject(text: String): JsonObject? = try {
        // Malformed text throws and is caught below. Valid JSON that is not an object fails the
        // cast and gives null.
        parse(text) as? JsonObject
    } catch (e: SerializationException) {
        null
    }

    /**
     * Compact text, with no added whitespace.
     */
    @JvmStatic fun stringify(json: JsonElement): String = json.toString()
    @JvmStatic fun toJsonString(json: JsonElement): String = json.toString()

    /** The value under key; a JSON null reads as absent. */
    @JvmStatic
    fun findElement(json: JsonElement?, key: String): JsonElement? =
        (json as? JsonObject)?.get(key)?.takeIf { it !is JsonNull }

    /**
     * True even when the value is JSON null, unlike findElement, which treats that as absent.
     */
    @JvmStatic fun hasKey(json: JsonElement?, key: String): Boolean = (json as? JsonObject)?.containsKey(key) == true

    @JvmStatic fun findObject(json: JsonElement?, key: String): JsonObject? = findElement(json, key) as? JsonObject
    @JvmStatic fun getObject(json: JsonElement?, key: String): JsonObject? = findObject(json, key)
    @JvmStatic fun getJsonObject(json: JsonElement?, key: String): JsonObject? = findObject(json, key)
    @JvmStatic fun getChild(json: JsonElement?, key: String): JsonObject? = findObject(json, key)
    @JvmStatic fun getArray(json: JsonElement?, key: String): JsonArray? = findElement(json, key) as? JsonArray

    /**
     * An array or object under the key reads as absent here.
     */
    private fun primitive(json: JsonElement?, key: String) = findElement(json, key) as? JsonPrimitive

    /**
     * The content of a number or boolean is its text, so 3 reads as "3".
     */
    @JvmStatic @JvmOverloads
    fun getString(json: JsonElement?, key: String, default: String? = null): String? = primitive(json, key)?.content ?: default
    @JvmStatic fun findString(json: JsonElement?, key: String): String? = getString(json, key)
    @JvmStatic fun optString(json: JsonElement?, key: String, default: String?): String? = getString(json, key, default)

    /**
     * NaN marks a missing or non-numeric value; test it with isNaN, because NaN never equals
     * itself. A quoted number such as "1.5" also reads as 1.5.
     */
    @JvmStatic @JvmOverloads
    fun getFloat(json: JsonElement?, key: String, default: Float = Float.NaN): Float = primitive(json, key)?.floatOrNull ?: default
    @JvmStatic fun findFloat(json: JsonElement?, key: String): Float = getFloat(json, key)
    @JvmStatic fun optFloat(json: JsonElement?, key: String, default: Float): Float = getFloat(json, key, default)

    @JvmStatic @JvmOverloads
    fun getDouble(json: JsonElement?, key: String, default: Double = Double.NaN): Double = primitive(json, key)?.doubleOrNull ?: default

    /**
     * A fraction, or a number outside Int range, gives the default.
     */
    @JvmStatic fun getInt(json: JsonElement?, key: String, default: Int): Int = primitive(json, key)?.intOrNull ?: default
    @JvmStatic fun optInt(json: JsonElement?, key: String, default: Int): Int = getInt(json, key, default)

    /**
     * Only the texts true and false read as booleans; anything else gives the default.
     */
    @JvmStatic fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean = primitive(json, key)?.booleanOrNull ?: default
    @JvmStatic fun optBoolean(json: JsonElement?, key: String, default: Boolean): Boolean = getBoolean(json, key, default)

    /** The text of a failure body's "error": a plain string, or the "$t" text of an object. */
    @JvmStatic
    fun getErrorText(json: JsonObject): String? = when (val error = findElement(json, "error")) {
        is JsonObject -> getString(error, "\$t")
        is JsonPrimitive -> error.content
        else -> null
    }

    /** Null writes nothing. */
    @JvmStatic
    fun putValue(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        // The key stays absent rather than JSON null, and readers treat the two alike.
        if (value != null) map[key] = JsonPrimitive(value)
    }
    @JvmStatic fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putValue(map, key, value)
    @JvmStatic fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putValue(map, key, value)

    @JvmStatic fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) { map[key] = JsonPrimitive(value) }
    @JvmStatic fun setInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = putInt(map, key, value)

    /** NaN, which JSON cannot hold, writes nothing. */
    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        // NaN is left out, so it reads back as getFloat's NaN default.
        if (!value.isNaN()) map[key] = JsonPrimitive(value)
    }
    @JvmStatic fun setFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = putFloat(map, key, value)

    /** A value equal to the default writes nothing. */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        // Readers must pass the same default to getBoolean, or an unwritten value reads back
        // wrong.
        if (value != default) map[key] = JsonPrimitive(value)
    }
    @JvmStatic fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) = putBoolean(map, key, value, default)

    @JvmStatic fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray) { map[key] = value }

    /** Puts an object under key and returns its map, which stays live behind that object. */
    @JvmStatic
    fun putChild(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // A LinkedHashMap keeps insertion order, so the child's keys print in the order they were
        // put.
        val child = LinkedHashMap<String, JsonElement>()
        map[key] = JsonObject(child)
        return child
    }
    @JvmStatic fun addChildMap(map: MutableMap<String, JsonElement>, key: String) = putChild(map, key)
}
