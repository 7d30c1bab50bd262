/*
 * Robolectric tests of the stage's landscape and part wiring on a TestStage. setStubLandscape
 * gives a SkyLandscape that is disposed with the stage, not when another landscape replaces it.
 * Stage and sky parts receive the deltas requested on the stage model only after the main looper
 * idles. A part stops receiving them when it is hidden or when its sky is disposed.
 */
package yo.lib.gl.stage

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.task.TestStage
import rs.lib.mp.task.runTasks
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.stage.sky.Sky
import yo.lib.gl.stage.sky.SkyPartBox
import yo.lib.gl.stage.sky.model.SkyModelDelta
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StageViewTest {
    private val stage = TestStage()
    private val yostage = stage.yostage

    /**
     * Model deltas requested below reach the parts only after the main looper runs, so every check
     * idles first, by 100 ms unless told otherwise.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After
    fun tearDown() {
        stage.dispose()
    }

    @Test
    fun stageShowsSkyLandscapeAndPartsFollowModelWhileVisible() {
        var changes = 0
        // Counts onLandscapeChange events. Setting the stub and applying it fires exactly one.
        yostage.onLandscapeChange.add { changes++ }
        yostage.setStubLandscape()
        yostage.apply()
        val landscape = yostage.landscape
        assertTrue(landscape is SkyLandscape)
        assertEquals(1, changes)
        // The stub's view is 800 wide.
        assertEquals(800f, landscape.getView().width)
        // Its textures load before the stage goes: a load left running would stay in BitmapManager,
        // unfinished, for the next test of this sandbox
        runTasks(landscape.getView().requestPreloadTask())

        val deltas = mutableListOf<YoStageModelDelta>()
        // The part records every stage delta it is given.
        val part = object : StagePartBox(yostage) {
            override fun doStageChange(event: DeltaEvent) {
                deltas.add(event.data as YoStageModelDelta)
            }
        }
        yostage.addChild(part)
        yostage.model.requestDelta().light = true
        idle()
        // One requested change gives exactly one delta, with light set.
        assertTrue(deltas.single().light)
        part.isVisible = false
        yostage.model.requestDelta().light = true
        idle()
        // A hidden part receives nothing, so the count stays at 1.
        assertEquals(1, deltas.size)
    }

    @Test
    fun replacedStubLandscapeGoesWithTheStage() {
        yostage.setStubLandscape()
        val stub = yostage.landscape
        yostage.setLandscape(SkyLandscape(yostage))
        // Replacing the stub with another SkyLandscape does not dispose it. Disposing the stage
        // does.
        assertFalse(stub.isDisposed)
        yostage.dispose()
        assertTrue(stub.isDisposed)
    }

    @Test
    fun skyPartsFollowStageModel() {
        val sky = Sky(yostage)
        val deltas = mutableListOf<SkyModelDelta>()
        val part = object : SkyPartBox(sky) {
            override fun doSkyChange(e: DeltaEvent) {
                deltas.add(e.data as SkyModelDelta)
            }
        }
        sky.addChild(part)
        yostage.addChild(sky)
        yostage.model.requestDelta().light = true
        idle()
        assertEquals(1, deltas.size)
        // The sky part gets the stage's own model.
        assertTrue(part.stageModel === yostage.model)
        yostage.model.requestDelta().all = true
        idle()
        // A delta with `all` set arrives as the second entry.
        assertTrue(deltas[1].all)
        sky.dispose()
        yostage.model.requestDelta().light = true
        idle()
        // After the sky is disposed, its part receives no more deltas, so the count stays at 2.
        assertEquals(2, deltas.size)
    }
}
