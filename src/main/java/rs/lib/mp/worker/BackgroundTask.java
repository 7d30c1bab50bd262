package rs.lib.mp.worker;

import rs.lib.mp.task.WorkerTask;

/**
 * A task that runs doRun() in the background.
 */
public abstract class BackgroundTask<T> extends WorkerTask {
}
