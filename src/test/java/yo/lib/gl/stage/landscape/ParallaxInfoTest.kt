/*
 * Checks that `ParallaxInfo.readJson` throws NumberFormatException when radiusFactor has no y, and
 * that the message ends with the JSON it was given.
 */
package yo.lib.gl.stage.landscape

import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.json.JsonUtil

class ParallaxInfoTest {
    @Test
    fun parallaxRadiusFactorWithoutYIsRefused() {
        val info = ParallaxInfo()
        try {
            info.readJson(JsonUtil.parse("""{"radiusFactor":{"x":1}}"""))
            // This is reached only if nothing was thrown. AssertionError is not caught by the
            // handler below, so the test then fails.
            throw AssertionError()
        } catch (e: NumberFormatException) {
            assertEquals("y is unexpected, json...{\"radiusFactor\":{\"x\":1}}", e.message)
        }
    }
}
