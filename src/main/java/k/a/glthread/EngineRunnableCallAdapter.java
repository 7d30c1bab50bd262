/*
 * Wraps a Task as a zero-argument function that runs the task and returns Unit, so that
 * GLWallpaperEngineThreadController can queue it through EngineInvokeRunnable.
 */
package k.a.glthread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Task;

final class EngineRunnableCallAdapter extends Lambda implements Function0 {
   final Task task;

   @Override
   public Object invoke() {
      this.invokeUnit();
      return Unit.INSTANCE;
   }

   public final void invokeUnit() {
      this.task.run();
   }

   EngineRunnableCallAdapter(Task task) {
      super(0);
      this.task = task;
   }
}
