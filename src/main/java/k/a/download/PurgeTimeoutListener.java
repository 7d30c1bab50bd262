/*
 * Handles the signal of the purge timeout that FilePurgeManager.createTimeout builds: when
 * Debug.enabled is set it throws a timeout error, otherwise it only logs the error.
 */
package k.a.download;

import rs.lib.mp.Debug;
import rs.lib.mp.Log;
import rs.lib.mp.event.EventListener;

public final class PurgeTimeoutListener implements EventListener<Object> {
    PurgeTimeoutListener() {
    }

    @Override
    public void onEvent(Object event) {
        IllegalStateException error = new IllegalStateException("File purge timeout");

        if (Debug.enabled) throw error;
        else Log.error(error);
    }

}
