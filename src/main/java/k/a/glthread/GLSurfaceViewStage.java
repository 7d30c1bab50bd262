/*
 * GL stage renderer bound to an ordinary GLSurfaceView. Its thread controller posts work to the
 * view's GL thread through GLSurfaceViewThreadController.
 */
package k.a.glthread;

import android.opengl.GLSurfaceView;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.thread.ThreadController;

import rs.lib.mp.gl2.GlStageRenderer;

public final class GLSurfaceViewStage extends GlStageRenderer {
    private final GLSurfaceView surfaceView;

    public GLSurfaceViewStage(GLSurfaceView surfaceView, String name) {
        super(name, surfaceView);
        Intrinsics.checkNotNullParameter(surfaceView, "surfaceView");
        Intrinsics.checkNotNullParameter(name, "name");
        this.surfaceView = surfaceView;
    }

    @Override
    protected ThreadController createContext() {
        // Each call makes a new controller that wraps the same view.
        return new GLSurfaceViewThreadController(this.surfaceView);
    }
}
