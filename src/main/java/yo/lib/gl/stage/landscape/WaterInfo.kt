package yo.lib.gl.stage.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The water of one landscape view: its manifest's water settings, and the view's own water entry of the
 * landscape info, kept as read and written back.
 */
class WaterInfo(val viewInfo: LandscapeViewInfo) {
    /**
     * Null until set; this class never reads it.
     */
    var manifest: WaterManifest? = null
    private var json: JsonObject? = null

    /**
     * Keeps the object as given; writeJson puts its entries back unchanged.
     */
    fun readJson(json: JsonObject) {
        this.json = json
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Writes nothing if readJson never ran; same keys already in map are overwritten.
        json?.let { map.putAll(it) }
    }
}
