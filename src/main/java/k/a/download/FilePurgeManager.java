package k.a.download;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.AppLog;
import lib.android.timer.Timeout;
import rs.lib.mp.Log;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.WatchedList;

/**
 * Starts the file purge task once none of the registered tasks is running.
 */
public final class FilePurgeManager {
   public static final FilePurgeManager INSTANCE = new FilePurgeManager();
   private static Task purgeTask;
   /**
    * Watcher list whose finish signal drives a deferred purge.
    */
   private static final WatchedList runningTasks;

   static {
      runningTasks = new WatchedList();
      runningTasks.setWatcher(true);
   }

   private FilePurgeManager() {
   }

   static void setPurgeTask(Task task) {
      purgeTask = task;
   }

   static Task getPurgeTask() {
      return purgeTask;
   }

   /**
    * Preconditions: a purge task is set, not running and not yet finished; otherwise it throws.
    * Listeners start the current purge task through it.
    */
   final void startPurge() {
      AppLog.info("FilePurgeManager.purge()");
      Task task = purgeTask;
      if (task == null) {
         throw new IllegalStateException("Required value was null.");
      }
      if (task.isRunning()) {
         throw new IllegalStateException("purge task running");
      }
      if (task.isFinished()) {
         throw new IllegalStateException("purge task finished");
      }
      // Clears the stored purge task once it finishes, so a new one can be set.
      task.onFinishSignal.listen(new PurgeFinishedListener());
      task.start();
   }

   /**
    * Returns null when no purge task is set; otherwise a timeout of 5000 ms tied to that task.
    */
   public final Timeout createTimeout() {
      Task task = purgeTask;
      Timeout timeout;
      if (task != null) {
         timeout = new Timeout(5000L, task);
         timeout.enabled = true;
         timeout.signal.add(new PurgeTimeoutListener());
      } else {
         timeout = null;
      }

      return timeout;
   }

   /**
    * Only tasks already running may be registered; a stopped task throws.
    */
   public final void addTask(Task task) {
      Intrinsics.checkNotNullParameter(task, "task");
      if (!task.isRunning()) {
         Log.warn("task", task.toString());
         throw new IllegalStateException("Task is not running");
      } else {
         runningTasks.add(task);
      }
   }

   public final WatchedList getRunningTasks() {
      return runningTasks;
   }

   // Purges right away when no task is running, otherwise once the running tasks finish.
   public final void replacePurgeTask(Task purgeTask) {
      Intrinsics.checkNotNullParameter(purgeTask, "purgeTask");
      Task currentTask = this.purgeTask;
      // Cancels the previous purge task before it is replaced.
      if (currentTask != null) {
         currentTask.cancel();
      }

      this.purgeTask = purgeTask;
      if (!runningTasks.isRunning()) {
         this.startPurge();
      } else {
         // Each call adds a one-time listener; only the one of the current task starts the purge.
         runningTasks.onFinishSignal.once(new PendingPurgeListener(purgeTask));
      }
   }
}
