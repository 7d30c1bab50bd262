/*
 * Checks colour interpolators at fixed elevations. Deep below the horizon the sun gives the night
 * colour, key elevations give their key colours, and an elevation between two keys blends them
 * linearly.
 */
package yo.lib.gl.stage.model.light

import org.junit.Assert.assertEquals
import org.junit.Test

class LightInterpolatorTest {
    @Test
    fun lightColourFollowsSunAndMoonElevation() {
        val sun = SunlightColorInterpolator()
        // At -30 degrees the sun gives the night colour.
        assertEquals(SunlightColorInterpolator.NIGHT_LIGHT_COLOR, sun.get(-30f))
        assertEquals(0xAC7B57, sun.get(2f))
        // Halfway from 0xAC7B57 at 2 degrees to 0xFAD9D9 at 4.
        assertEquals(0xD3AA98, sun.get(3f))
        assertEquals(0xFFFFFF, sun.get(60f))
        assertEquals(0x264167, MoonLightInterpolator().get(20f))
        assertEquals(0xFFFFFF, CloudLightForCleanSkyInterpolator().get(10f))
    }
}
