/*
 * Holds one static Context, which is null until setContext runs.
 */
package rs.lib.mp;

import android.content.Context;

/**
 * Holds the application context; MainApp sets it.
 */
public final class ContextHolder {
    private static Context context;

    private ContextHolder() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context value) {
        // Keeps the application context when there is one, else the given context.
        context = value.getApplicationContext() != null ? value.getApplicationContext() : value;
    }
}
