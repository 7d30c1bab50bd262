package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;

/**
 * Running tasks watched as one: it runs while any of them runs, and onFinishSignal fires each
 * time the last of them finishes. Unless it is a watcher, it starts the tasks added to it.
 */
public class WatchedList {
    public final EventSignal<Event> onFinishSignal = new EventSignal<>();

    private final List<Task> tasks = new ArrayList<>();
    private boolean isWatcher;

    public void setWatcher(boolean isWatcher) {
        this.isWatcher = isWatcher;
    }

    public boolean isRunning() {
        return !tasks.isEmpty();
    }

    public void add(Task task) {
        tasks.add(task);
        // once: the listener runs on this task's first finish only.
        task.onFinishSignal.once(e -> {
            tasks.remove(task);
            // Fires each time the list empties, carrying the task that finished last.
            if (tasks.isEmpty()) onFinishSignal.dispatch(new TaskEvent(TaskEvent.FINISH, task));
        });
        // Started after the listener is in place, so a task that finishes inside start() is still
        // removed; a watcher only tracks tasks started elsewhere.
        if (!isWatcher) task.start();
    }
}
