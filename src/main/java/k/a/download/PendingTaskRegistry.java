/*
 * Keeps the download tasks that have started and not yet finished, keyed by the string form of
 * each task's key, so callers can look up a running task by key. onTaskStarted adds a task,
 * onTaskFinished removes it and findPendingTask reads it. Each of these is synchronized and first
 * asserts the current thread through the app's thread checker.
 */
package k.a.download;

import java.util.HashMap;
import java.util.Map;

import app.download.DownloadTask;
import lib.android.App;

/**
 * Keeps the download tasks that are in progress, keyed by task key.
 */
public class PendingTaskRegistry {
    private static PendingTaskRegistry instance;
    private Map<String, DownloadTask> pendingTasks = new HashMap<>();

    public static PendingTaskRegistry getInstance() {
        if (instance == null) instance = new PendingTaskRegistry();
        return instance;
    }

    // Logging is switched off, messages are dropped.
    private void log(String format, Object... args) {
    }

    synchronized public DownloadTask findPendingTask(String taskKey) {
        App.getInstance().threads.assertThread();
        DownloadTask task = this.pendingTasks.get(taskKey);
        log("findPendingMasterTask: %s, pending=%b", taskKey, task != null);
        return task;
    }

    synchronized public void onTaskFinished(DownloadTask downloadTask) {
        App.getInstance().threads.assertThread();
        // Removal goes by key alone, so finishing any task removes whatever task was last started
        // under the same key string.
        String key = downloadTask.getKey().toString();
        log("onDownloadTaskFinish: %s, success=%b", key, downloadTask.isSuccess());
        this.pendingTasks.remove(key);
    }

    synchronized public void onTaskStarted(DownloadTask task) {
        App.getInstance().threads.assertThread();
        String key = task.getKey().toString();
        log("onDownloadTaskStarted: %s", key);
        // A second start under an existing key replaces the earlier entry.
        this.pendingTasks.put(key, task);
    }

}
