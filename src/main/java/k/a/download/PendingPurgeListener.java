package k.a.download;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.DisplayObjectBase;

public final class PendingPurgeListener implements Listener<Event> {
    final DisplayObjectBase newTask;

    PendingPurgeListener(DisplayObjectBase newTask) {
        this.newTask = newTask;
    }

    @Override
    public void onEvent(Event event) {
        // Cancels the task it captured, then starts whatever purge task is current.
        newTask.cancel();
        FilePurgeManager.runPurge(FilePurgeManager.INSTANCE);
    }
}
