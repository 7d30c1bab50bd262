package rs.lib.mp.task

import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import rs.lib.android.bitmap.BitmapManager
import yo.lib.model.repository.YoRepository

/** Runs the main looper until [condition] holds (10 s at most) and asserts it. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // Checked once more, so a timeout fails the test.
    assertTrue(condition())
}

/** Runs the main looper until [value] gives something (20 s at most) and hands it back. */
fun <T> waitForValue(value: () -> T?): T {
    val end = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < end) {
        // Checked before idling, so a value that is already there returns at once.
        value()?.let { return it }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // After 20 s with no value this throws IllegalStateException.
    return checkNotNull(value())
}

/** Runs [f] on a GL thread through its [queueEvent] and waits for the answer. */
fun <T> onGlThread(queueEvent: (Runnable) -> Unit, f: () -> T): T {
    var result: T? = null
    val done = CountDownLatch(1)
    queueEvent(Runnable {
        result = f()
        done.countDown()
    })
    // The latch makes the write of result on the GL thread visible here; it fails if the GL thread
    // never runs f within 5 s.
    assertTrue(done.await(5, TimeUnit.SECONDS))
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** Runs [f] and fails on what another thread (a GL thread) threw and didn't catch meanwhile. */
fun failOnOtherThreadsThrow(f: () -> Unit) {
    val thrown = CopyOnWriteArrayList<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    // Swapped only for the duration of f and restored in finally, even if f throws.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.add(e) }
    try {
        f()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }
    // Only the first throwable is reported, as the cause.
    thrown.firstOrNull()?.let { throw AssertionError("thrown on another thread", it) }
}

/** Whether this process holds [file] open (a descriptor of /proc/self/fd leads to it). */
fun isOpen(file: File): Boolean = File("/proc/self/fd").listFiles()!!.any {
    // Descriptors that can't be resolved count as not leading to the file.
    runCatching { it.canonicalPath == file.canonicalPath }.getOrDefault(false)
}

/**
 * Forgets the loads that earlier tests of this sandbox left running (bitmaps, the showcase): their
 * finish went with those tests' threads and loopers, and a load of the same thing would join them
 * and never end.
 */
fun forgetLoadsOfEndedTests() {
    // Private static map read by reflection.
    val items = BitmapManager::class.java.getDeclaredField("items").apply { isAccessible = true }.get(null) as MutableMap<*, *>
    val task = Class.forName(BitmapManager::class.java.name + "\$Item").getDeclaredField("task").apply { isAccessible = true }
    // Items with a task are loads still in progress.
    items.values.removeIf { task.get(it) != null }
    YoRepository.showcaseRepository.loadShowcaseTask?.cancel()
}
