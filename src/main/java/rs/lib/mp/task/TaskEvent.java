package rs.lib.mp.task;

import rs.lib.mp.event.Event;

/**
 * An event of a task: its start or its finish.
 */
public class TaskEvent extends Event {
    public static final String START = "start";
    public static final String FINISH = "finish";

    private final Task task;

    /**
     * type is START or FINISH.
     */
    public TaskEvent(String type, Task task) {
        super(type);
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
