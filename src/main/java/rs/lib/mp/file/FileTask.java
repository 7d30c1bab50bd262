package rs.lib.mp.file;

import rs.lib.mp.task.WorkerTask;

/**
 * A task that does its file work in doRun() off the calling thread.
 */
public abstract class FileTask<T> extends WorkerTask {
}
