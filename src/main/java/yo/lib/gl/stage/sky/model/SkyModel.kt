package yo.lib.gl.stage.sky.model

/**
 * The sky of a stage.
 */
class SkyModel {
    companion object {
        /** Colour of the overcast sheet at the horizon under white light. */
        @JvmField var BOTTOM_OVERCAST_COLOR = 0xc3cfd9
    }
}
