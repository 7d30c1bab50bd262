package yo.lib.gl.stage.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

/**
 * A view's depth map: its file and the distances in metres its darkest and lightest values stand for.
 */
class DepthInfo {
    var file: String? = null
    /**
     * NaN marks a value not read yet.
     */
    var near = Float.NaN
    var far = Float.NaN

    fun readJson(json: JsonElement) {
        file = JsonUtil.getString(json, "file")
        near = JsonUtil.getFloat(json, "near")
        far = JsonUtil.getFloat(json, "far")
    }
}
