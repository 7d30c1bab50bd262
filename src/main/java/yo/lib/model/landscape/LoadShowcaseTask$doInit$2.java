package yo.lib.model.landscape;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.Task;

/**
 * Finish listener that starts the stored-showcase read once the preceding step completes.
 */
public final class LoadShowcaseTask$doInit$2
  implements Task.FinishCallback
{
  final LoadShowcaseTask this$0;

  LoadShowcaseTask$doInit$2(LoadShowcaseTask task) {
    this$0 = task;
  }
  
  @Override
  public void onFinish(TaskEvent event)
  {
    Intrinsics.checkNotNullParameter(event, "event");
    // read() adds a ReadTask whose own finish listener then chooses download or version check.
    this.this$0.read();
  }
}
