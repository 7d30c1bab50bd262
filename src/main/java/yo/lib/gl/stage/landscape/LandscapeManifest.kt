/*
 * Holds a landscape's manifest and converts it to and from JSON: publishing flag, name, type,
 * version numbers, pan limits, per-orientation pivot and size, and a list of view manifests.
 * readJson replaces every field from a parsed object. It builds the first view from the top-level
 * keys and one more view per entry of the "views" array; deserialize and the companion loadJson
 * are parsing wrappers around it. writeJson emits the top-level fields, the orientation sections
 * that are set, and the first view's fields, and saveJson and serializeToString stringify that
 * map. Access to name, type, the orientation infos and the JSON conversion is synchronized on the
 * instance.
 */
package yo.lib.gl.stage.landscape

import android.content.res.Configuration
import rs.lib.AppLog
import lib.core.graphics.Size
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.atlas.PointF
import rs.lib.mp.io.StreamUtil
import rs.lib.mp.json.JsonUtil
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.math.roundToInt

class LandscapeManifest {
    /**
     * Read from "allowPublish", false when absent.
     */
    var isPublishingAllowed = false

    var name: String? = null
        @Synchronized get
        @Synchronized set

    var type: String? = null
        @Synchronized get
        @Synchronized set
    /**
     * Never empty after construction or readJson: entry 0 is the default view, which carries the
     * top-level manifest keys.
     */
    val views = ArrayList<LandscapeViewManifest>()

    /*
	Current landscape manifest version.
	*/
    var version: Int = 1
        private set

    /*
    read-only formatVersion that is read from the manifest.
     */
    var formatVersion: Int = CURRENT_FORMAT_VERSION
        /**
         * A new manifest starts at CURRENT_FORMAT_VERSION (2), but readJson sets 1 when the JSON
         * has no "formatVersion" key.
         */
        private set
    @JvmField
    var isPanDownAllowed = true
    /**
     * NaN means no limit was given; readJson stores NaN when "yMinPan" or "yMaxPan" is missing.
     */
    var yMinPan = Float.NaN
    var yMaxPan = Float.NaN
    private var portraitInfo: OrientationInfo? = null
    private var landscapeInfo: OrientationInfo? = null
    /**
     * Neither read by readJson nor written by writeJson; -1 is the initial value.
     */
    @JvmField
    var drawableId = -1

    init {
        views.add(LandscapeViewManifest(this))
    }

    private fun readOrientationJson(json: JsonObject, orientationKey: String): OrientationInfo? {
        // A missing orientation section yields null, leaving that orientation unset.
        val orientationJson = JsonUtil.getChild(json, orientationKey) ?: return null
        val pivot = JsonUtil.getChild(orientationJson, "pivot")
        val orientationInfo = OrientationInfo()
        // Pivot coordinates are read as integers with 0 defaults, then widened to Float.
        orientationInfo.pivot = PointF(JsonUtil.optInt(pivot, "x", 0).toFloat(), JsonUtil.optInt(pivot, "y", 0).toFloat())
        val undisclosedSize = JsonUtil.getChild(orientationJson, KEY_UNDISCLOSED_SIZE)
        val size = Size()
        // An undisclosedSize object without a width rejects the whole orientation: an error is
        // logged and null returned.
        if (undisclosedSize != null && !JsonUtil.hasKey(undisclosedSize, KEY_WIDTH)) {
            AppLog.error("width missing")
            AppLog.log("LandscapeInfo, read undisclosed-width", "pivot.x=" + orientationInfo.pivot.x )
            return null
        }
        // Sizes are rounded to whole numbers, e.g. a width of 1023.6 becomes 1024.0.
        size.width = JsonUtil.getFloat(undisclosedSize, KEY_WIDTH).roundToInt().toFloat()
        size.height = JsonUtil.getFloat(undisclosedSize, KEY_HEIGHT).roundToInt().toFloat()
        orientationInfo.undisclosedSize = size
        return orientationInfo
    }

    private  fun writeOrientationJson(orientationInfo:OrientationInfo, json:MutableMap<String,JsonElement>, orientationKey:String) {
        val orientationJson = JsonUtil.putChild(json, orientationKey)

        val pivot = JsonUtil.putChild(orientationJson, "pivot")
        // Pivot is stored as ints, so 12.5 is written as 13 and fractional parts do not survive a
        // round trip.
        JsonUtil.putInt(pivot, "x", orientationInfo.pivot.x.roundToInt())
        JsonUtil.putInt(pivot, "y", orientationInfo.pivot.y.roundToInt())
        // A NaN width throws here, after the pivot has already been put into the map.
        if (orientationInfo.undisclosedSize.width.isNaN()) throw RuntimeException("width missing")
        val undisclosedSize = JsonUtil.putChild(orientationJson, KEY_UNDISCLOSED_SIZE)
        JsonUtil.putInt(undisclosedSize, KEY_WIDTH, orientationInfo.undisclosedSize.width.roundToInt())
        JsonUtil.putInt(undisclosedSize, KEY_HEIGHT, orientationInfo.undisclosedSize.height.roundToInt())
    }

    /**
     * Malformed or non-object JSON is logged and ignored, leaving the manifest unchanged.
     */
    fun deserialize(data: String) {
        val json: JsonObject
        try {
            json = JsonUtil.parse(data).jsonObject
        } catch (e: IllegalArgumentException) {
            AppLog.logException(e)
            return
        }

        readJson(json)
    }

    /**
     * The view built from the top-level keys; views always holds it at index 0.
     */
    val defaultView: LandscapeViewManifest
        get() = views[0]

    /**
     * @param orientation Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE.
     * @return Null if info is not found.
     */
    @Synchronized
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        // Any value other than portrait or landscape, such as ORIENTATION_UNDEFINED, throws
        // IllegalArgumentException.
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> return portraitInfo
            Configuration.ORIENTATION_LANDSCAPE -> return landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun hasView(viewId: String): Boolean {
        // Linear scan comparing each view's id to viewId.
        for (view in views) {
            if (view.id != viewId) continue
            return true
        }
        return false
    }

    @Synchronized
    fun readJson(json: JsonObject) {
        // A missing "type" falls back to "picture".
        val manifestType = JsonUtil.getString(json, "type") ?: "picture"
        isPublishingAllowed = JsonUtil.optBoolean(json, "allowPublish", false)
        name = JsonUtil.optString(json, "name", null)
        type = manifestType
        version = JsonUtil.optInt(json, "version", 1)
        formatVersion = JsonUtil.optInt(json, "formatVersion", 1)
        isPanDownAllowed = JsonUtil.optBoolean(json, "panDown", true)
        yMinPan = JsonUtil.optFloat(json, "yMinPan", Float.NaN)
        yMaxPan = JsonUtil.optFloat(json, "yMaxPan", Float.NaN)

        // Both orientation infos are replaced on every call, so a section absent from json clears
        // the earlier value.
        portraitInfo = readOrientationJson(json, "portrait")
        landscapeInfo = readOrientationJson(json, "landscape")

        // Views are rebuilt from scratch: the top-level object feeds view 0, then each "views"
        // element adds a view with its own "id", in array order.
        views.clear()
        val view = LandscapeViewManifest(this)
        view.readJson(json)
        views.add(view)

        val viewsJson = JsonUtil.getArray(json, "views")
        if (viewsJson != null) {
            val size = viewsJson.size
            for (i in 0 until size) {
                // An element that is not an object makes jsonObject throw
                // IllegalArgumentException, which readJson does not catch.
                val viewJson = viewsJson[i].jsonObject
                val viewManifest = LandscapeViewManifest(this)
                viewManifest.id = JsonUtil.getString(viewJson, "id")
                viewManifest.readJson(viewJson)
                views.add(viewManifest)
            }
        }

        if (views.size == 0) throw IllegalStateException("myViews size is 0")
    }

    @Synchronized
    fun resetDisplayModeParams() {
        // Afterwards writeJson emits no "portrait" or "landscape" section until setOrientationInfo
        // or readJson sets them again.
        landscapeInfo = null
        portraitInfo = null
    }

    fun saveJson(stream: OutputStream) {
        val map = mutableMapOf<String,JsonElement>()
        writeJson(map)
        val json = JsonUtil.stringify(JsonObject(map))
        StreamUtil.writeString(stream, json)
    }

    /**
     * Produces the same JSON text that saveJson writes to a stream.
     */
    fun serializeToString(): String {
        val json = mutableMapOf<String,JsonElement>()
        writeJson(json)
        return JsonUtil.stringify(JsonObject(json))
    }

    @Synchronized
    fun setOrientationInfo(orientation: Int, info: OrientationInfo?) {
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> portraitInfo = info
            Configuration.ORIENTATION_LANDSCAPE -> landscapeInfo = info
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    @Synchronized
    override fun toString(): String {
        return String.format("name=%s, type=%s", name, type)
    }

    @Synchronized
    fun writeJson(json: MutableMap<String, JsonElement>) {
        // The "id" key always carries this fixed literal rather than a value from the manifest.
        JsonUtil.putString(json, "id", "#missing-on-purpose")
        JsonUtil.putBoolean(json, "allowPublish", isPublishingAllowed, false)
        JsonUtil.putInt(json, "version", version)
        JsonUtil.putInt(json, "formatVersion", formatVersion)
        JsonUtil.putString(json, "type", type)
        JsonUtil.putString(json, "name", name)

        JsonUtil.putBoolean(json, "panDown", isPanDownAllowed, true)
        JsonUtil.putFloat(json,"yMinPan", yMinPan)
        JsonUtil.putFloat(json,"yMaxPan", yMaxPan)
        // Orientation sections are written only for orientations that are set.
        if(portraitInfo != null)writeOrientationJson(portraitInfo!!, json, "portrait")
        if(landscapeInfo != null)writeOrientationJson(landscapeInfo!!, json, "landscape")

        // Only the default view is written, into the same top-level map; views after index 0 are
        // not emitted.
        views[0].writeJson(json)
    }

    /**
     * Pivot and undisclosed size for one screen orientation; both are lateinit and must be
     * assigned before equals, hashCode, toString or writing.
     */
    class OrientationInfo : Cloneable {
        lateinit var pivot: PointF
        lateinit var undisclosedSize: Size

        /**
         * Object.clone is shallow, so a clone shares the same pivot and size instances with the
         * original.
         */
        public override fun clone(): Any {
            return super.clone()
        }

        /**
         * Returns null if cloning throws CloneNotSupportedException.
         */
        fun copy(): OrientationInfo? {
            val o: OrientationInfo?
            try {
                o = clone() as OrientationInfo
            } catch (e: CloneNotSupportedException) {
                return null
            }

            return o
        }

        override fun equals(other: Any?): Boolean {
            if (other !is OrientationInfo) return false
            if (this === other) return true
            // Compares rounded values, so a pivot x of 10.4 equals one of 9.6 because both round
            // to 10.
            if (pivot.x.roundToInt() != other.pivot.x.roundToInt()) return false
            if (pivot.y.roundToInt() != other.pivot.y.roundToInt()) return false
            if (undisclosedSize.height.roundToInt() != other.undisclosedSize.height.roundToInt()) return false
            return undisclosedSize.width.roundToInt() == other.undisclosedSize.width.roundToInt()
        }

        override fun hashCode(): Int {
            var result = pivot.hashCode()
            result = 31 * result + undisclosedSize.hashCode()
            return result
        }

        /**
         * Locale.US keeps a dot as the decimal separator on any device locale; the size is not
         * printed.
         */
        override fun toString(): String {
            return String.format(Locale.US,"pivotX=%f, pivotY=%f", pivot.x, pivot.y)
        }
    }

    companion object {
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        
        /**
         * The format version a fresh manifest reports and writes unless readJson overwrites it.
         */
        const val CURRENT_FORMAT_VERSION = 2

        @JvmStatic
        fun loadJson(inputStream: InputStream): LandscapeManifest {
            // A null result from parseObject yields a manifest with its construction defaults
            // rather than an error.
            val json = JsonUtil.parseObject(StreamUtil.readString(inputStream))
            val result = LandscapeManifest()
            if (json != null) result.readJson(json)
            return result
        }
    }
}
