/*
 * Drives the task framework through its public calls and checks the order and outcome of runs:
 * composite tasks with parallel and successive children, error and cancel propagation, worker
 * threads, timeouts and the file purge manager. Each Step appends its id to the shared log when it
 * runs, and finish callbacks append too, so assertions can compare the log against the expected
 * sequence. The test finishes GlTask children by calling done(), which lets each test pick the
 * moment a child ends.
 */
package rs.lib.mp.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import k.a.download.FilePurgeManager
import org.junit.Assert.assertThrows
import rs.lib.mp.Debug
import rs.lib.mp.RsError
import rs.lib.task.TimeoutTask
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    private val log = mutableListOf<String>()

    /**
     * Inner, so every Step writes to this test's log; with a failure it ends through errorFinish,
     * and the tests expect a Step without one to succeed once doRun returns.
     */
    private inner class Step(val id: String, val failure: RsError? = null) : SimpleTask() {
        override fun doRun() {
            log.add(id)
            if (failure != null) errorFinish(failure)
        }
    }

    @Test
    fun successiveChildWaitsAndChildrenAddedWhileRunningAreAwaited() {
        val group = CompositeTask()
        val gate = GlTask()
        val other = GlTask()
        group.add(gate)
        // gate and other both run as soon as the group starts, as the assertion after start
        // checks.
        group.add(other, false, CompositeTask.PARALLEL)
        // SUCCESSIVE makes this step wait until both running children have ended, so finishing
        // gate alone leaves the log empty.
        group.add(Step("a"), false, CompositeTask.SUCCESSIVE)
        group.onFinishSignal.addCallback { log.add("group") }
        // A child added from a finish callback while the group runs is queued after "a", and the
        // group doesn't finish until it has run, giving the log a, late, group.
        gate.onFinishCallback = Task.FinishCallback { group.add(Step("late")) }
        group.start()
        assertTrue(gate.isRunning && other.isRunning)
        gate.done()
        assertEquals(emptyList<String>(), log)
        other.done()
        assertEquals(listOf("a", "late", "group"), log)
        assertTrue(group.isSuccess)
    }

    @Test
    fun childErrorFailsParentUnlessIgnoredAndCancelReachesChildrenAndParents() {
        val error = RsError("e", "failed")
        val failing = CompositeTask()
        failing.add(Step("ok"))
        failing.add(Step("bad", error))
        failing.start()
        // The parent holds the very error instance of the failing child.
        assertSame(error, failing.error)
        assertFalse(failing.isSuccess)

        val tolerant = CompositeTask()
        // The second argument true ignores the child's error, so the parent still succeeds.
        tolerant.add(Step("bad", error), true)
        tolerant.start()
        assertTrue(tolerant.isSuccess)

        val parent = CompositeTask()
        val running = GlTask()
        parent.add(running)
        parent.start()
        // Cancelling a running parent cancels its running child, and the parent counts as
        // finished.
        parent.cancel()
        assertTrue(running.isCancelled && parent.isCancelled && parent.isFinished)

        val outer = CompositeTask()
        val inner = GlTask()
        outer.add(inner)
        outer.start()
        // Cancelling a child from outside cancels the parent that holds it.
        inner.cancel()
        assertTrue(outer.isCancelled)
    }

    @Test
    fun doRunRunsOnWorkerAndFinishesOnOwnThread() {
        var runThread: Thread? = null
        val error = RsError("e", "worker")
        val task = object : WorkerTask() {
            override fun doRun() {
                runThread = Thread.currentThread()
                errorFinish(error)
            }
        }
        var finishThread: Thread? = null
        task.onFinishSignal.addCallback { finishThread = Thread.currentThread() }
        task.start()
        val deadline = System.currentTimeMillis() + 5000
        // The finish callback is expected on the main looper's thread, so the loop idles that
        // looper while waiting, for at most 5 s.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertNotSame(Looper.getMainLooper().thread, runThread)
        assertSame(Looper.getMainLooper().thread, finishThread)
        // The error set from the worker thread reaches the task as the same instance.
        assertSame(error, task.error)
    }

    @Test
    fun timeoutTaskFinishesAtTimeoutOrWithItsTask() {
        val slow = GlTask()
        val lenient = TimeoutTask(100, slow)
        // With finish-on-timeout, the wrapper ends successfully at 100 ms while its task keeps
        // running; without it, the wrapper fails with error id "timeout".
        lenient.setFinishOnTimeout(true)
        lenient.start()
        val strict = TimeoutTask(100, GlTask())
        strict.start()
        val quick = GlTask()
        val quickTimeout = TimeoutTask(100, quick)
        quickTimeout.start()
        quick.done()
        // At 50 ms neither timeout has fired, and quickTimeout has already succeeded because its
        // own task ended first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertFalse(lenient.isFinished || strict.isFinished)
        assertTrue(quickTimeout.isSuccess)
        // 50 + 200 ms passes the 100 ms limit of both remaining wrappers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(lenient.isSuccess && slow.isRunning)
        assertEquals("timeout", strict.error?.id)
    }

    @Test
    fun purgeWaitsForRunningDownloadsAndReportsTimeout() {
        // A shared single instance, so its downloads and purge outlive one call; each test ends
        // its purge with done().
        val manager = FilePurgeManager.INSTANCE
        // Adding a task that hasn't started throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { manager.addTask(GlTask()) }
        val download = GlTask()
        download.start()
        manager.addTask(download)
        val purge = GlTask()
        // While a download runs, the purge is held back and starts only when that download ends.
        manager.replacePurgeTask(purge)
        assertFalse(purge.isStarted)
        download.done()
        assertTrue(purge.isRunning)

        // Debug is reset in finally, so a failed assertion doesn't leave it on.
        Debug.enabled = true
        try {
            manager.createTimeout()
            val e = assertThrows(IllegalStateException::class.java) {
                // With Debug on, the timeout created above throws from the looper within 6 s of
                // looper time, carrying this message.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            }
            assertEquals("File purge timeout", e.message)
        } finally {
            Debug.enabled = false
        }
        purge.done()
        val next = GlTask()
        // No download is running now, so a new purge starts at once.
        manager.replacePurgeTask(next)
        assertTrue(next.isRunning)
    }

    @Test
    fun purgeReplacedWhileDownloadsRunStartsTheLastOneOnce() {
        val manager = FilePurgeManager.INSTANCE
        val download = GlTask()
        download.start()
        manager.addTask(download)
        val first = GlTask()
        val second = GlTask()
        manager.replacePurgeTask(first)
        // Replacing again before the download ends drops the first purge, which never starts; only
        // the last one runs.
        manager.replacePurgeTask(second)
        download.done()
        assertFalse(first.isStarted)
        assertTrue(second.isRunning)
        // a later download finishing while the purge runs leaves it be
        val later = GlTask()
        later.start()
        manager.addTask(later)
        later.done()
        assertTrue(second.isRunning)
        second.done()
    }
}
