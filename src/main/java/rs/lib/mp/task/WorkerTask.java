package rs.lib.mp.task;

/**
 * A task whose doRun() runs on a worker thread; it finishes on its own thread.
 */
public abstract class WorkerTask extends Task {
    /**
     * Abstract so every subclass supplies the work, which Task.doStart runs off-thread when there
     * are no children.
     */
    @Override
    protected abstract void doRun();
}
