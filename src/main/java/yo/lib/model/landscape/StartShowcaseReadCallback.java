/*
 * Starts the read step of the LoadShowcaseTask it was built with, so attaching this callback to
 * another task runs the showcase read once that task finishes.
 */
package yo.lib.model.landscape;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.Task;

public final class StartShowcaseReadCallback
  implements Task.FinishCallback
{
  final LoadShowcaseTask task;

  StartShowcaseReadCallback(LoadShowcaseTask task) {
    this.task = task;
  }
  
  @Override
  public void onFinish(TaskEvent event)
  {
    Intrinsics.checkNotNullParameter(event, "event");
    this.task.read();
  }
}
