package yo.lib.gl.stage.sky.model

/**
 * What changed in a sky model: everything, its place on the stage or its size.
 */
class SkyModelDelta {
    /**
     * A stage model change sets all; setSize sets size.
     */
    @JvmField var all = false
    @JvmField var location = false
    @JvmField var size = false
}
