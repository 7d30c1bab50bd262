/*
 * GL stage renderer bound to a wallpaper engine's surface view, whose thread controller posts work
 * through the engine's queueEvent.
 */
package k.a.glthread;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.thread.ThreadController;

import rs.lib.mp.gl2.GlStageRenderer;

public final class GLWallpaperStage extends GlStageRenderer {
   private final GLWallpaperService.GLWallpaperEngine engine;

   public GLWallpaperStage(GLWallpaperService.GLWallpaperEngine engine, String name) {
      // getGlSurfaceView runs before the null checks, so the engine must already have run onCreate
      // or this throws.
      super(name, engine.getGlSurfaceView());
      Intrinsics.checkNotNullParameter(engine, "engine");
      Intrinsics.checkNotNullParameter(name, "name");
      this.engine = engine;
   }

   @Override
   protected ThreadController createContext() {
      return new GLWallpaperEngineThreadController(this.engine);
   }
}
