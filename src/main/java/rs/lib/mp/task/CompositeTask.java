package rs.lib.mp.task;

/**
 * A task made of child tasks that run in parallel or one after another.
 */
public class CompositeTask extends Task {
    public static final String PARALLEL = "parallel";
    public static final String SUCCESSIVE = "successive";

    /**
     * @param isErrorIgnored the child's error does not fail this task
     */
    public void add(Task task, boolean isErrorIgnored) {
        // Without a mode the child runs in parallel.
        add(task, isErrorIgnored, PARALLEL);
    }

    public void add(Task task, boolean isErrorIgnored, String mode) {
        // Any mode other than SUCCESSIVE, null included, runs in parallel.
        addChild(task, isErrorIgnored, SUCCESSIVE.equals(mode));
    }
}
