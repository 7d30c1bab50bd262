/*
 * Tests `LandscapeManifest` reading JSON with top-level fields and a views array, writing itself
 * back, passing view manifests to `LandscapeViewInfo`, and ignoring text that is not a JSON
 * object. It also checks how a `WaterManifest` picks its normal map.
 */
package yo.lib.gl.stage.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.json.JsonUtil

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    /**
     * The top-level fields make the default view, `views[0]`, and each entry of "views" follows
     * it, so "night" is `views[1]`.
     */
    private val json = """{"type":"picture","name":"Lake","panDown":false,"wantSky":false,"blurRadius":-0.5,
        |"views":[{"id":"night","horizonLevel":700,"water":{"type":"far","color":"#336699","cameraFieldOfViewDegrees":60,
        |"horizonLevel":700,"reflectionPercent":0.5}}]}""".trimMargin()

    @Test
    fun landscapeManifestReadsAndWritesBack() {
        val manifest = LandscapeManifest()
        manifest.deserialize(json)
        assertEquals("Lake", manifest.name)
        assertFalse(manifest.isPanDownAllowed)
        val main = manifest.defaultView
        assertFalse(main.wantSky())
        // The top level gives no horizonLevel, so the default view keeps -1.
        assertEquals(-1, main.horizonLevel)
        // A negative blurRadius is read back as 0.
        assertEquals(0f, main.blurRadius)
        val night = manifest.views[1]
        val water = night.water!!
        assertTrue(water.useRealReflection)
        // The projection is computed before cloning, so the clone's `angleX` can be compared with
        // the original's.
        water.computeProjection(1000)
        val copy = water.clone()
        assertEquals(water.angleX, copy.angleX)
        assertEquals(60f, copy.fov)
        assertTrue(copy.useRealReflection)

        val again = LandscapeManifest()
        // A round trip through the serialized text must keep panDown and wantSky as false.
        again.deserialize(manifest.serializeToString())
        assertFalse(again.isPanDownAllowed)
        assertFalse(again.defaultView.wantSky())

        val info = LandscapeInfo("lake")
        val viewInfo = LandscapeViewInfo(info)
        viewInfo.setManifest(manifest.defaultView)
        // The default view gives no id. Only the night view makes `isNight` true and brings water.
        assertNull(viewInfo.id)
        viewInfo.setManifest(night)
        assertTrue(viewInfo.isNight)
        assertNotNull(viewInfo.water)

        // malformed text leaves the manifest as it was
        again.deserialize("{oops")
        // Both the broken text and the JSON array are ignored, so the name read earlier stays.
        again.deserialize("[1]")
        assertEquals("Lake", again.name)
    }

    @Test
    fun nearWaterWithNarrowViewTakesItsNormalMap() {
        val water = WaterManifest()
        water.readJson(JsonUtil.parse("""{"type":"near","color":"#336699","cameraFieldOfViewDegrees":30}"""))
        // Near water with a 30-degree field of view gets "normal02.png".
        assertEquals("normal02.png", water.normals)
    }
}
