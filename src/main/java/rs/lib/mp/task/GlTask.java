package rs.lib.mp.task;

/**
 * A task that finishes when done() is called, typically from the GL thread.
 */
public class GlTask extends Task {
    /**
     * Empty, so start() neither runs a worker thread nor starts children; only done() or
     * errorFinish() finishes it.
     */
    @Override
    protected void doStart() {
    }
}
