package rs.lib.mp.task

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds (10 s at most) and asserts it. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(condition())
}

/** Runs the main looper until [value] gives something (20 s at most) and hands it back. */
fun <T> waitForValue(value: () -> T?): T {
    val end = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < end) {
        value()?.let { return it }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return checkNotNull(value())
}
