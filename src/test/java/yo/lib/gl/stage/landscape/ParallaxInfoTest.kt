package yo.lib.gl.stage.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import rs.lib.mp.json.JsonUtil

class ParallaxInfoTest {
    @Test
    fun parallaxIsReadWithDefaults() {
        val info = ParallaxInfo()
        info.readJson(JsonUtil.parse("""{"quality":3,"focus":"0.5","radiusFactor":{"x":1.5,"y":2}}"""))
        assertEquals(3, info.quality)
        assertEquals(0.5f, info.focus, 0f)
        assertEquals(2f, info.radiusFactor.y, 0f)
        assertEquals(0.25f, info.speedRps, 0f)
        info.readJson(JsonUtil.parse("""{"radiusFactor":0.7,"speedRps":1}"""))
        assertEquals(1, info.quality)
        assertEquals(0.7f, info.radiusFactor.x, 0f)
        assertEquals(1f, info.speedRps, 0f)
        info.readJson(JsonUtil.parse("{}"))
        assertNull(info.radiusFactor)
        try {
            info.readJson(JsonUtil.parse("""{"radiusFactor":{"x":1}}"""))
            throw AssertionError()
        } catch (e: NumberFormatException) {
            assertEquals("y is unexpected, json...{\"radiusFactor\":{\"x\":1}}", e.message)
        }
    }
}
