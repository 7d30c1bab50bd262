/*
 * Posts tasks and lambdas to a wallpaper engine's GL thread through the engine's queueEvent. The
 * engine is kept after dispose and no null guard is applied, so the engine's own view check
 * decides the outcome; posting before the engine's onCreate throws there.
 */
package k.a.glthread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.thread.ThreadController;

import rs.lib.mp.Log2;
import rs.lib.mp.Task;

public final class GLWallpaperEngineThreadController extends ThreadController {
   private GLWallpaperService.GLWallpaperEngine engine;

   public GLWallpaperEngineThreadController(GLWallpaperService.GLWallpaperEngine engine) {
      super();
      Intrinsics.checkNotNullParameter(engine, "engine");
      this.engine = engine;
   }

   @Override
   public void dispose() {
      Log2.debug("GLWallpaperEngineThreadController.dispose()");
      super.dispose();
   }

   @Override
   public void post(Task runnable) {
      Intrinsics.checkNotNullParameter(runnable, "runnable");
      // A task goes through the adapter and EngineInvokeRunnable, while a lambda is queued
      // directly in EngineLambdaRunnable without the result check.
      EngineRunnableCallAdapter adapter = new EngineRunnableCallAdapter(runnable);
      this.engine.queueEvent(new EngineInvokeRunnable(adapter));
   }

   @Override
   public void postLambda(Function0<Unit> lambda) {
      Intrinsics.checkNotNullParameter(lambda, "lambda");
      EngineLambdaRunnable lambdaRunnable = new EngineLambdaRunnable(lambda);
      this.engine.queueEvent(lambdaRunnable);
   }
}
