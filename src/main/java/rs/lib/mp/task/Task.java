package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.Debug;
import rs.lib.mp.Log2;
import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.thread.ThreadController;

/**
 * A unit of work that starts once and finishes once: done, with an error, or cancelled.
 * Children added with add() run in parallel, or after all earlier children when successive; the
 * task finishes when they have all finished, and fails with a child's error. With no children,
 * doRun() runs on a worker thread and the task finishes on its own thread.
 */
public class Task {
    public interface FinishCallback {
        void onFinish(TaskEvent event);
    }

    private static final class Child {
        final Task task;
        final boolean isErrorIgnored;
        final boolean isSuccessive;

        Child(Task task, boolean isErrorIgnored, boolean isSuccessive) {
            this.task = task;
            this.isErrorIgnored = isErrorIgnored;
            this.isSuccessive = isSuccessive;
        }
    }

    public final EventSignal<Event> onStartSignal = new EventSignal<>();
    public final EventSignal<Event> onFinishSignal = new EventSignal<>();
    public FinishCallback onFinishCallback;
    public boolean userCanRetryAfterError;
    public final String constructionStack = Debug.enabled ? Log2.stackTraceString(new Exception()) : null;

    private String name;
    private ThreadController threadController;
    private final List<Child> children = new ArrayList<>();
    private final List<Task> parents = new ArrayList<>();
    private boolean isStarted;
    private boolean isRunning;
    private boolean isFinished;
    private boolean isCancelled;
    private boolean isDisposed;
    private RsError error;

    public Task() {
        ThreadController controller = Platform.getThreadController();
        threadController = controller != null ? controller : Platform.getMainThreadController();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isSuccess() {
        return isFinished && !isCancelled && error == null;
    }

    public boolean isDisposed() {
        return isDisposed;
    }

    public RsError getError() {
        return error;
    }

    public void add(Task task) {
        addChild(task, false, false);
    }

    /**
     * A child whose error is ignored does not fail this task; a successive child starts once every
     * child added before it has finished.
     */
    protected void addChild(Task task, boolean isErrorIgnored, boolean isSuccessive) {
        children.add(new Child(task, isErrorIgnored, isSuccessive));
        task.parents.add(this);
        if (isRunning) {
            if (task.isFinished) {
                onChildFinish(task);
            } else {
                startChildren();
            }
        }
    }

    public void remove(Task task) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).task == task) {
                children.remove(i);
                task.parents.remove(this);
                return;
            }
        }
    }

    public void start() {
        if (isStarted) {
            throw new IllegalStateException("Task already started, " + this);
        }
        isStarted = true;
        isRunning = true;
        onStartSignal.dispatch(new TaskEvent(TaskEvent.START, this));
        doInit();
        if (isFinished) return;
        doStart();
    }

    public void done() {
        if (isFinished) return;
        finish();
    }

    public void errorFinish(RsError error) {
        if (!threadController.isCurrentThread()) {
            errorFinishThreadSafe(error);
            return;
        }
        if (isFinished) return;
        this.error = error;
        finish();
    }

    public void errorFinishThreadSafe(RsError error) {
        threadController.post(() -> errorFinish(error));
    }

    public void cancel() {
        if (isFinished || isCancelled) return;
        isCancelled = true;
        if (isRunning) {
            doCancel();
            for (Child child : new ArrayList<>(children)) {
                if (child.task.isRunning) child.task.cancel();
            }
        }
        finish();
    }

    /**
     * Runs a task that finished with an error again.
     */
    public void retry() {
        if (!isFinished || error == null) {
            throw new IllegalStateException("Task has not failed, " + this);
        }
        error = null;
        isFinished = false;
        isRunning = true;
        doRetry(true);
    }

    public void dispose() {
        if (isDisposed) return;
        isDisposed = true;
        doDispose();
        onStartSignal.clear();
        onFinishSignal.clear();
        onFinishCallback = null;
    }

    protected void doInit() {
    }

    /**
     * Starts the children, or runs doRun() on a worker thread when there are none.
     */
    protected void doStart() {
        if (!children.isEmpty()) {
            startChildren();
            return;
        }
        Thread thread = new Thread(() -> {
            doRun();
            threadController.post(() -> done());
        }, String.valueOf(name));
        thread.start();
    }

    protected void doRun() {
    }

    protected void doFinish(TaskEvent e) {
    }

    protected void doCancel() {
    }

    protected void doDispose() {
    }

    protected void doRetry(boolean isRetry) {
    }

    private void startChildren() {
        boolean isEarlierRunning = false;
        for (Child child : new ArrayList<>(children)) {
            if (child.isSuccessive && isEarlierRunning) return;
            if (!child.task.isStarted) child.task.start();
            if (!isRunning) return;
            if (!child.task.isFinished) isEarlierRunning = true;
        }
        checkChildren();
    }

    private void onChildFinish(Task task) {
        if (!isRunning) return;
        for (Child child : children) {
            if (child.task != task) continue;
            if (task.isCancelled) {
                cancel();
                return;
            }
            if (task.error != null && !child.isErrorIgnored) {
                errorFinish(task.error);
                return;
            }
        }
        startChildren();
    }

    private void checkChildren() {
        for (Child child : children) {
            if (!child.task.isFinished) return;
        }
        done();
    }

    private void finish() {
        isRunning = false;
        isFinished = true;
        TaskEvent e = new TaskEvent(TaskEvent.FINISH, this);
        doFinish(e);
        if (onFinishCallback != null) onFinishCallback.onFinish(e);
        onFinishSignal.dispatch(e);
        for (Task parent : new ArrayList<>(parents)) {
            parent.onChildFinish(this);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", name=" + name;
    }
}
