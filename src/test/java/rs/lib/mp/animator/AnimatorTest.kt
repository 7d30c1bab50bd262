/*
 * Runs SingleValueAnimator and ValuesAnimator on the main looper under Robolectric, with
 * idleMainLooper advancing the clock in milliseconds. Each animator writes a Box field through a
 * Property, and a shared listener records start, end, cancel and repeat in order. The first 16 ms
 * tick only starts the clock, so progress is counted from there, as the expected values show.
 */
package rs.lib.mp.animator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The animators on the main thread's frame ticks.
 */
@RunWith(RobolectricTestRunner::class)
class AnimatorTest {
    private class Box {
        var x = 10f
        var t = 0L
    }

    /**
     * Float property for Box.x, set through setValue.
     */
    private val x = object : FloatProperty<Box>("x") {
        override fun get(target: Box) = target.x
        override fun setValue(target: Box, value: Float) {
            target.x = value
        }
    }

    /**
     * Long property for Box.t, which keeps values too big for float precision.
     */
    private val t = object : Property<Box, Long>("t") {
        override fun get(target: Box) = target.t
        override fun set(target: Box, value: Long) {
            target.t = value
        }
    }

    private val events = mutableListOf<String>()
    private val listener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) { events += "start" }
        override fun onAnimationEnd(animator: Animator) { events += "end" }
        override fun onAnimationCancel(animator: Animator) { events += "cancel" }
        override fun onAnimationRepeat(animator: Animator) { events += "repeat" }
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun singleValueAnimatorRunsSeeksAndCancels() {
        val box = Box()
        val a = SingleValueAnimator.of(box, x)
        a.setFloatValue(20f)
        a.setDuration(100)
        a.setInterpolator(null)
        a.listeners = mutableListOf(listener)
        a.start()
        assertEquals(10f, box.x, 0f)
        idle(16 + 48) // the first tick starts the clock
        // Linear (null interpolator): 48 of 100 ms moves 10 toward 20 by 4.8, giving 14.8.
        assertEquals(14.8f, box.x, 0.001f)
        idle(64)
        // Another 64 ms passes the 100 ms duration, so the end value is set and the animator
        // stops.
        assertEquals(20f, box.x, 0f)
        assertFalse(a.isRunning)

        // default duration 300 and the slow-fast-slow default interpolator: 75 ms -> 0.1464
        val b = SingleValueAnimator.of(box, x)
        b.setEndValue(30f)
        b.seekTo(75)
        // Seeking before start moves x at once from 20 toward 30 by 0.1464 of 10, giving 21.464.
        assertEquals(21.464f, box.x, 0.001f)
        b.listeners = mutableListOf(listener)
        b.start()
        idle(48)
        b.cancel()
        val cancelledAt = box.x
        idle(100)
        assertEquals(cancelledAt, box.x, 0f)
        // A cancel is followed by end, so the second animator reports start, cancel, end.
        assertEquals(listOf("start", "end", "start", "cancel", "end"), events)
    }

    @Test
    fun valuesAnimatorRunsLongValues() {
        val box = Box()
        val a = ValuesAnimator.ofLong(box, t, 1_000_000_000_000L)
        a.setDuration(128)
        a.setInterpolator(LinearInterpolator())
        a.listeners = mutableListOf(listener)
        a.start()
        idle(16 + 48)
        assertEquals(375_000_000_000L, box.t) // 48 of 128 ms, exact in a float fraction
        idle(96)
        // Another 96 ms passes 128, so the exact end value is written.
        assertEquals(1_000_000_000_000L, box.t)
        assertEquals(listOf("start", "end"), events)
    }

    @Test
    fun cancelBeforeTheFirstTickIsReportedAndANewEndValueIsReached() {
        val box = Box()
        val a = SingleValueAnimator.of(box, x)
        a.setFloatValue(20f)
        a.setDuration(100)
        a.listeners = mutableListOf(listener)
        a.start()
        a.cancel() // before the first tick
        val b = ValuesAnimator.ofLong(box, t, 5L)
        b.listeners = mutableListOf(listener)
        b.start()
        b.cancel()
        // Cancelling before the first tick still reports start, cancel and end for each animator.
        assertEquals(listOf("start", "cancel", "end", "start", "cancel", "end"), events)

        a.start()
        // A cancelled animator can start again and reaches its end after 112 ms.
        idle(16 + 112)
        assertEquals(20f, box.x, 0f)
        // Changing the end value and restarting runs from the current 20 to 30.
        a.setEndValue(30f)
        a.start()
        idle(16 + 112)
        assertEquals(30f, box.x, 0f)
    }
}
