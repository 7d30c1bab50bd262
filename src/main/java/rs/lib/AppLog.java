/*
 * Messages go to android.util.Log under the tag "yo" unless a tag is given. error(Throwable),
 * severe, report and logException hand over to rs.lib.mp.Log, which writes exceptions with the
 * gathered context. No method of the class reads the public static fields; they are plain settings
 * stored here.
 */
package rs.lib;

import android.util.Log;

/**
 * The program's log, with the switches that its callers read beside it.
 */
public final class AppLog {
    private static final String TAG = "yo";

    public static float timeScale = 1f;
    public static float density = 1f;
    public static int runningThreadCount;
    public static int totalThreadCount;
    public static boolean testMode;
    public static boolean demoMode;
    public static boolean disabled;
    public static boolean alternativeMode;
    public static boolean isPreserveEglContextOnPause;
    public static boolean isKeepRenderingOnPause;

    private AppLog() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWithTag(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * If the placeholders do not match args, String.format throws before anything is logged.
     */
    public static void logFormat(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, String details) {
        Log.e(TAG, message + "\n" + details);
    }

    public static void error(Throwable e) {
        rs.lib.mp.Log.error(e);
    }

    public static void severe(String message) {
        // The message is wrapped in an exception so it takes the same report path, with a stack
        // trace.
        rs.lib.mp.Log.error(new IllegalStateException(message));
    }

    public static void report(String message, String details) {
        // The details must be set first, because logException writes the gathered context with the
        // exception and then clears it.
        rs.lib.mp.Log.setParam("details", details);
        rs.lib.mp.Log.report(new IllegalStateException(message));
    }

    public static void logException(Throwable e) {
        rs.lib.mp.Log.logException(e);
    }
}
