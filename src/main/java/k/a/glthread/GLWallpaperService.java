/*
 * Base class for a live wallpaper service whose engine renders OpenGL through a GLSurfaceView that
 * draws on the engine's own surface. onCreate builds the view; subclasses then set the EGL
 * version, context preservation and the renderer. Once a renderer is set, onVisibilityChanged
 * resumes or pauses the view, and onDestroy detaches it. Each helper that touches the view throws
 * an uninitialized-property error if it is called before onCreate. queueEvent lets the thread
 * controllers run work on the view's GL thread.
 */
package k.a.glthread;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import kotlin.jvm.internal.Intrinsics;

public abstract class GLWallpaperService extends WallpaperService {
    public class GLWallpaperEngine extends WallpaperService.Engine {
        /**
         * Set only by setRenderer; until it is true, visibility changes neither pause nor resume
         * the view.
         */
        private boolean rendererSet;
        /**
         * Assigned in onCreate and null before that; the accessors turn that null into an
         * uninitialized-property exception.
         */
        public WallpaperGLSurfaceView glSurfaceView;

        public final class WallpaperGLSurfaceView extends GLSurfaceView {
            public WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            // Draws on the wallpaper engine's surface instead of the view's own.
            @Override
            public SurfaceHolder getHolder() {
                // GLSurfaceView registers its surface callbacks through getHolder, so this
                // override makes the view render to the wallpaper engine's surface.
                SurfaceHolder surfaceHolder = GLWallpaperEngine.this
                        .getSurfaceHolder();
                return surfaceHolder;
            }

            /**
             * Exposes the protected onDetachedFromWindow so that onDestroy can end the view's GL
             * thread directly.
             */
            public final void detachFromWindow() {
                super.onDetachedFromWindow();
            }
        }

        public GLWallpaperEngine() {
        }

        public final WallpaperGLSurfaceView getGlSurfaceView() {
            WallpaperGLSurfaceView glSurfaceView = this.glSurfaceView;
            if (glSurfaceView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
            }

            return glSurfaceView;
        }

        /**
         * Runs the runnable on the view's GL thread; the engine thread controller posts all its
         * work through here.
         */
        public final void queueEvent(Runnable runnable) {
            GLSurfaceView view = this.glSurfaceView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
            }

            view.queueEvent(runnable);
        }

        /**
         * GLSurfaceView requires this to be called before setRenderer.
         */
        protected final void setEglContextClientVersion(int version) {
            GLSurfaceView view = this.glSurfaceView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
            }

            view.setEGLContextClientVersion(version);
        }

        protected final void setPreserveEglContextOnPause(boolean preserve) {
            // The preserve setting exists only from API 11, so on older versions this call does
            // nothing.
            if (Build.VERSION.SDK_INT >= 11) {
                GLSurfaceView view = this.glSurfaceView;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                }

                view.setPreserveEGLContextOnPause(preserve);
            }

        }

        protected final void setRenderer(GLSurfaceView.Renderer renderer) {
            GLSurfaceView view = this.glSurfaceView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
            }

            // Setting the renderer starts the view's GL thread, and GLSurfaceView allows it only
            // once per view.
            view.setRenderer(renderer);
            this.rendererSet = true;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Intrinsics.checkNotNullParameter(surfaceHolder, "surfaceHolder");
            super.onCreate(surfaceHolder);
            // The view uses the service as its context and has no GL thread until setRenderer is
            // called.
            this.glSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            WallpaperGLSurfaceView view = this.glSurfaceView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
            }

            // Ends the GL thread; if onCreate never ran, the check above throws instead.
            view.detachFromWindow();
        }

        /**
         * Empty hooks for subclasses, called right after the view is paused or resumed by a
         * visibility change.
         */
        protected void onSurfacePaused() {
        }

        protected void onSurfaceResumed() {
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Without a renderer the view has no GL thread to pause or resume, so the change is
            // skipped.
            if (this.rendererSet) {
                GLSurfaceView view;
                if (visible) {
                    view = this.glSurfaceView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                    }

                    view.onResume();
                    this.onSurfaceResumed();
                } else {
                    view = this.glSurfaceView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                    }

                    view.onPause();
                    this.onSurfacePaused();
                }
            }

        }
    }
}
