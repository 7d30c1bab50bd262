package k.a.download;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;

public final class PendingPurgeListener implements EventListener<Event> {
    final Task newTask;

    PendingPurgeListener(Task newTask) {
        this.newTask = newTask;
    }

    @Override
    public void onEvent(Event event) {
        // Cancels the task it captured, then starts whatever purge task is current.
        newTask.cancel();
        FilePurgeManager.runPurge(FilePurgeManager.INSTANCE);
    }
}
