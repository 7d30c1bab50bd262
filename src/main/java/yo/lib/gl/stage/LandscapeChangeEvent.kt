package yo.lib.gl.stage

import rs.lib.mp.event.Event
import yo.lib.gl.stage.landscape.Landscape

/**
 * Sent by YoStage when another landscape is shown.
 */
class LandscapeChangeEvent : Event(TYPE) {
    /**
     * Both stay null until the sender fills them in.
     */
    @JvmField var oldLandscape: Landscape? = null
    @JvmField var newLandscape: Landscape? = null

    companion object {
        const val TYPE = "landscapeChange"
    }
}
