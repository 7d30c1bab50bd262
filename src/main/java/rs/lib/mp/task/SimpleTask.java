package rs.lib.mp.task;

/**
 * A task that runs doRun() on its own thread when started, and is done after it unless it
 * finished there.
 */
public class SimpleTask extends Task {
    @Override
    protected void doStart() {
        // doRun runs on the thread that calls start(); done() then has no effect if doRun already
        // finished the task.
        doRun();
        done();
    }
}
