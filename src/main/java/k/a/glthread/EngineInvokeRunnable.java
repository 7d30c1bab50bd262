/*
 * Runnable that the wallpaper engine queues on its GL thread. It calls the wrapped function and
 * requires a non-null result, which EngineRunnableCallAdapter supplies by returning Unit.
 */
package k.a.glthread;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class EngineInvokeRunnable implements Runnable {
   private final Function0 function;

   EngineInvokeRunnable(Function0 function) {
      this.function = function;
   }

   @Override
   public final void run() {
      Object result = this.function.invoke();
      Intrinsics.checkNotNullExpressionValue(result, "invoke(...)");
   }
}
