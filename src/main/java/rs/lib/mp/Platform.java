package rs.lib.mp;

import android.content.Context;
import android.os.Looper;

import rs.lib.mp.thread.MainThreadController;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.MpCalendar;

/**
 * The platform's threads and clock: the main thread's controller, and the controller of the
 * thread that the caller runs on.
 */
public final class Platform {
    private static MainThreadController mainThreadController;
    private static final ThreadLocal<ThreadController> current = new ThreadLocal<>();

    private Platform() {
    }

    /**
     * Synchronized so concurrent first calls share one controller; a disposed one is replaced on
     * the main looper.
     */
    public static synchronized ThreadController getMainThreadController() {
        if (mainThreadController == null || mainThreadController.isDisposed()) {
            mainThreadController = new MainThreadController(Looper.getMainLooper());
        }
        return mainThreadController;
    }

    public static ThreadController getMainThread() {
        return getMainThreadController();
    }

    /**
     * The controller of the calling thread: a GL thread's own, the main thread's, or null.
     */
    public static ThreadController getThreadController() {
        // A controller set for this thread wins unless it was disposed.
        ThreadController controller = current.get();
        if (controller != null && !controller.isDisposed()) {
            return controller;
        }
        // The main thread falls back to the main controller even when none was set for it.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return getMainThreadController();
        }
        // Other threads with no live controller get null, so callers must check.
        return null;
    }

    /**
     * The platform thread's controller: the main thread's.
     */
    public static ThreadController get() {
        return getMainThreadController();
    }

    public static ThreadController threadController() {
        return getThreadController();
    }

    public static ThreadController threads() {
        return getThreadController();
    }

    public static ThreadController currentThreadController() {
        return getThreadController();
    }

    public static ThreadController getEventLoop() {
        return getThreadController();
    }

    /**
     * Per thread; setting null clears it for the calling thread only.
     */
    public static void setCurrentThreadController(ThreadController controller) {
        current.set(controller);
    }

    public static Context getContext() {
        return ContextHolder.getContext();
    }

    /**
     * Time since boot, not counting deep sleep; it never jumps with wall-clock changes, so use it
     * for intervals.
     */
    public static long getTimeMs() {
        return android.os.SystemClock.uptimeMillis();
    }

    /** Wall-clock time, ms since the epoch. */
    public static long getNow() {
        return System.currentTimeMillis();
    }

    /** A calendar on UTC, in which local times (ms shifted by the time zone) read as they are. */
    public static MpCalendar createCalendar() {
        return new MpCalendar(java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")));
    }

    /** The calling thread's id. */
    public static long getCurrentId() {
        return Thread.currentThread().getId();
    }

    public static boolean isThreadCheckEnabled() {
        // Thread checks follow the debug switch.
        return Debug.isDebug();
    }
}
