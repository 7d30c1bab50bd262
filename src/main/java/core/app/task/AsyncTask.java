package core.app.task;

import rs.lib.mp.task.WorkerTask;

/**
 * A task that runs doRun() on a worker thread and holds a result.
 */
public abstract class AsyncTask<T> extends WorkerTask {
    /**
     * Null until setResult is called.
     */
    private T result;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
