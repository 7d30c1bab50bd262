/*
 * Wraps a lambda as a zero-argument function that calls it and returns Unit, discarding the
 * lambda's own result, so that GLSurfaceViewThreadController can queue it through
 * ViewInvokeRunnable.
 */
package k.a.glthread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ViewLambdaCallAdapter extends Lambda implements Function0 {
   final Function0 lambda;

   @Override
   public Object invoke() {
      this.invokeUnit();
      return Unit.INSTANCE;
   }

   public final void invokeUnit() {
      this.lambda.invoke();
   }

   ViewLambdaCallAdapter(Function0 lambda) {
      super(0);
      this.lambda = lambda;
   }
}
