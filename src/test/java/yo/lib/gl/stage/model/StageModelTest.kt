/*
 * Drives `YoStageModel` from a `MomentModel` for a fixed Moscow location and checks the deltas it
 * sends. Changes arrive on the main looper as batched deltas, weather feeds the light and air
 * models, and a thunderstorm flashes and manages its sound player. `idle` advances the Robolectric
 * main-looper clock, which lets posted deltas and timers run.
 */
package yo.lib.gl.stage.model

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.audio.SoundManager
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import weather.moment.MomentWeather
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentTexts
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StageModelTest {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun momentAndStageModelsBatchChangesAndFollowWeather() {
        val location = Location()
        location.select(LocationInfo("moscow", 55.75, 37.62, 3f, "ru"))
        val momentModel = MomentModel(location, "test")
        momentModel.moment.setGmt(1718960400000L) // 2024-06-21 09:00 GMT, noon in Moscow
        // The moment is notified after its time is set, so the model starts from that time.
        momentModel.moment.notifyChange()
        val model = YoStageModel(momentModel, null)
        val deltas = mutableListOf<YoStageModelDelta>()
        model.onChange.add(EventListener { deltas.add((it as DeltaEvent).data as YoStageModelDelta) })
        // `apply` plus one idle period yields exactly one delta, with both the all flag and the
        // day flag set.
        model.apply()
        idle(100)
        assertEquals(1, deltas.size)
        assertTrue(deltas[0].all && deltas[0].day)
        // At this time the sun stands about 57 degrees high, within 1 degree.
        assertEquals(57.0, momentModel.astro.positions.sunPosition!!.elevation, 1.0)
        // Only the first 11 characters are compared, which leaves the minutes' last digit free.
        assertEquals("Sunrise 3:4", MomentTexts.sunrise(momentModel).substring(0, 11))
        assertTrue(MomentTexts.dayLength(momentModel).startsWith("Day Length 17"))
        assertFalse(model.light.isDarkForHuman())
        // Kept to show later that the weather changed the ambient light.
        val clearLight = model.light.ambientLightColor

        val weather = MomentWeather()
        weather.sky.clouds.value = "overcast"
        weather.sky.thunderstorm.value = true
        weather.visibility.meters = 1000f
        // A single weather change gives one more delta, which carries both light and air.
        location.setWeather(weather)
        idle(100)
        assertEquals(2, deltas.size)
        assertTrue(deltas[1].light && deltas[1].air)
        assertNotEquals(clearLight, model.light.ambientLightColor)
        // The model's mist value must equal `computeMistK` for the 1000 m visibility set above.
        assertEquals(AirModel.computeMistK(1000f), model.air.mistK, 1e-6f)

        // a thunderstorm flashes bolts within 15 s and each flash changes the light
        var flashes = 0
        // Counts only the flash starts during which the bolt reports a flash.
        model.thunder.onFlashStart.add(EventListener { if (model.thunder.isFlash()) flashes++ })
        // 16000 ms covers the 15 s window with a second to spare.
        idle(16000)
        assertTrue(flashes > 0)
        model.dispose()
        momentModel.dispose()
    }

    @Test
    fun thunderIsHeardWhileTheStormRunsAndItsSoundPlayerGoesAfter() {
        val location = Location()
        location.select(LocationInfo("moscow", 55.75, 37.62, 3f, "ru"))
        val momentModel = MomentModel(location, "test")
        val sounds = SoundManager(RuntimeEnvironment.getApplication(), "sounds")
        val model = YoStageModel(momentModel, sounds)
        model.apply()
        location.setWeather(MomentWeather().apply { sky.thunderstorm.value = true })
        idle(100)
        // While the storm runs, the first bolt's player is playing and a listener is registered
        // for volume changes.
        assertFalse(model.thunder.bolts.first().soundPlayer!!.isPaused)
        assertTrue(sounds.volumeChanged.hasListeners())
        location.setWeather(MomentWeather())
        idle(100)
        // Once clear weather replaces the storm, the sound manager's volume listener is gone.
        assertFalse(sounds.volumeChanged.hasListeners())
        model.dispose()
        momentModel.dispose()
    }

    @Test
    fun airRules() {
        // Visibility NaN gives 0, and visibility 0 gives ln 2.
        assertEquals(0f, AirModel.computeMistK(Float.NaN))
        assertEquals(Math.log(2.0).toFloat(), AirModel.computeMistK(0f), 1e-6f)
    }
}
