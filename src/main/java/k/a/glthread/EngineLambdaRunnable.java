/*
 * Runnable that calls a lambda on the wallpaper engine's GL thread and ignores its result.
 */
package k.a.glthread;

import kotlin.jvm.functions.Function0;

final class EngineLambdaRunnable implements Runnable {
   final Function0 lambda;

   @Override
   public final void run() {
      this.lambda.invoke();
   }

   EngineLambdaRunnable(Function0 lambda) {
      this.lambda = lambda;
   }
}
