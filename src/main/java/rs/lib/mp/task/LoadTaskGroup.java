package rs.lib.mp.task;

/**
 * A group of load tasks that run in parallel.
 */
public class LoadTaskGroup extends CompositeTask {
}
