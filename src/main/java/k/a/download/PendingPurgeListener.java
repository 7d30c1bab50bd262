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
        // Starts the purge only while its task is still the current one; a replaced task's
        // listener leaves the purge to the listener of the task that replaced it.
        if (FilePurgeManager.getPurgeTask() != newTask) return;
        FilePurgeManager.INSTANCE.startPurge();
    }
}
