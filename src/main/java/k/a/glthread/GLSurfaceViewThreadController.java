/*
 * Posts tasks and lambdas to the GL thread of a GLSurfaceView through queueEvent, wrapping each in
 * an adapter that returns Unit inside a ViewInvokeRunnable. After dispose clears the view, posted
 * work is not queued; it is logged as an error with a stack trace and dropped.
 */
package k.a.glthread;

import android.opengl.GLSurfaceView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.AppLog;
import rs.lib.mp.thread.ThreadController;

import rs.lib.mp.Log2;
import rs.lib.mp.Task;

public final class GLSurfaceViewThreadController extends ThreadController {
   private GLSurfaceView view;

   public GLSurfaceViewThreadController(GLSurfaceView view) {
      this.view = view;
   }

   @Override
   public void dispose() {
      // Because the view is cleared before the parent dispose, any later post or postLambda logs
      // and drops its work.
      this.view = null;
      super.dispose();
   }

   @Override
   public void post(Task runnable) {
      Intrinsics.checkNotNullParameter(runnable, "runnable");
      if(this.view == null) {
         // A fresh RuntimeException is created here only to capture the caller's stack trace for
         // the log; it is never thrown.
         AppLog.error("GLSurfaceViewThreadController.queueEvent(), myView is null", Log2.stackTraceString(new RuntimeException()));
      } else {
         ViewRunnableCallAdapter adapter = new ViewRunnableCallAdapter(runnable);
         GLSurfaceView currentView = this.view;
         Intrinsics.checkNotNull(currentView);
         // Both post paths end in ViewInvokeRunnable, which checks that the adapter's Unit result
         // is non-null.
         currentView.queueEvent(new ViewInvokeRunnable(adapter));
      }
   }

   @Override
   public void postLambda(Function0<Unit> lambda) {
      Intrinsics.checkNotNullParameter(lambda, "lambda");
      if(this.view == null) {
         AppLog.error("GLSurfaceViewThreadController.queueEvent(), myView is null", Log2.stackTraceString(new RuntimeException()));
      } else {
         ViewLambdaCallAdapter adapter = new ViewLambdaCallAdapter(lambda);
         GLSurfaceView currentView = this.view;
         Intrinsics.checkNotNull(currentView);
         currentView.queueEvent(new ViewInvokeRunnable(adapter));
      }
   }
}
