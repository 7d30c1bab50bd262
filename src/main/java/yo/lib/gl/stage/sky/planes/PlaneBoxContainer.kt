package yo.lib.gl.stage.sky.planes

import yo.lib.gl.stage.sky.ClassicSky
import yo.lib.gl.stage.sky.SkyPartBox

/**
 * Holds the plane box, so the sky sizes this container and not the box.
 */
class PlaneBoxContainer(sky: ClassicSky) : SkyPartBox(sky) {
    /**
     * Its name is all it adds to SkyPartBox.
     */
    init {
        name = "planes"
    }
}
