package rs.lib.mp.task

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Starts the tasks that aren't started yet and runs the main looper until all have finished
 * (10 s at most), then once more for what their finish posted.
 */
fun <T : Task> runTasks(vararg tasks: T): List<T> {
    tasks.forEach { if (!it.isStarted) it.start() }
    val end = System.currentTimeMillis() + 10000
    // The sleep lets worker threads progress; idling delivers what they posted to the main looper.
    while (tasks.any { !it.isFinished } && System.currentTimeMillis() < end) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // A task still unfinished after 10 s fails the test by name.
    tasks.forEach { assertTrue("${it.name} unfinished", it.isFinished) }
    shadowOf(Looper.getMainLooper()).idle()
    return tasks.toList()
}
