package k.a.download;

import lib.android.AppLog;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public final class PurgeFinishedListener implements Listener<Event> {
    PurgeFinishedListener() {
    }

    @Override
    public void onEvent(Event event) {
        // Resetting the task lets a later replacePurgeTask start a fresh purge.
        AppLog.info("FilePurgeManager, purge finished");
        FilePurgeManager.setPurgeTask(FilePurgeManager.INSTANCE, null);
    }
}
