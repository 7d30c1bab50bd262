package rs.lib.task;

import lib.android.timer.Timeout;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;

/**
 * Runs a task and finishes as it does, or when the given ms pass first: then with a timeout
 * error, or done if it finishes on timeout (the task runs on).
 */
public class TimeoutTask extends Task {
    private final int ms;
    private final Task task;
    private boolean finishOnTimeout;

    public TimeoutTask(int ms, Task task) {
        this.ms = ms;
        this.task = task;
    }

    public void setFinishOnTimeout(boolean finishOnTimeout) {
        this.finishOnTimeout = finishOnTimeout;
    }

    @Override
    protected void doStart() {
        // The inner task's end is mirrored: cancelled first, then error, else done.
        task.onFinishSignal.once(e -> {
            if (task.isCancelled()) cancel();
            else if (task.getError() != null) errorFinish(task.getError());
            else done();
        });
        Timeout timeout = new Timeout(ms, task);
        timeout.enabled = true;
        // A timeout does not cancel the inner task; it keeps running.
        timeout.signal.once(e -> {
            if (finishOnTimeout) done();
            else errorFinish(new RsError("timeout", "Timeout"));
        });
        // An already started task is not started again, but its finish is still awaited.
        if (!task.isStarted()) task.start();
    }
}
