/*
 * Clears FilePurgeManager's stored purge task when the purge task it listens to finishes, so
 * getPurgeTask then returns null.
 */
package k.a.download;

import rs.lib.AppLog;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public final class PurgeFinishedListener implements EventListener<Event> {
    PurgeFinishedListener() {
    }

    @Override
    public void onEvent(Event event) {
        AppLog.info("FilePurgeManager, purge finished");
        FilePurgeManager.setPurgeTask(null);
    }
}
