/*
 * Drives an Android GLSurfaceView. Surface creation records GL limits and version and sets up the
 * thread context and stage. Surface changes resize the projection and stage, and on the first
 * change after creation they rebuild the StageHelper between the dropped and created signals. Each
 * frame runs queued runnables around renderStage, which deletes released textures, updates
 * transforms, sets the viewport, then sleeps to hold the frame rate and counts frames per second.
 * When paused, onDrawFrame starts a Ticker whose tick sets redrawRequested, after which frames
 * only dispatch frameSignal until setPaused(false) clears it. Off-screen targets go through a
 * frame buffer stack that keeps the GL binding in step with push and pop calls.
 */
package rs.lib.mp.gl2;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.mp.thread.ThreadController;
import app.texture.BaseTexture;
import k.a.graphics.StageBase;
import engine.core.graphics.StageHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rs.lib.mp.Log;
import rs.lib.mp.Platform;
import rs.lib.mp.atlas.DisplayObject;
import rs.lib.mp.atlas.DisplayObjectContainer;
import rs.lib.mp.atlas.Renderer;
import rs.lib.mp.atlas.RenderStage;
import rs.lib.mp.atlas.RectF;
import rs.lib.mp.atlas.MatrixUtils;
import rs.lib.mp.atlas.Texture;
import rs.lib.mp.android.gl2.TextureManager;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.gl.camera.CameraHolder;
import rs.lib.mp.gl.TextureCache;
import rs.lib.mp.time.Ticker;

public abstract class GlStageRenderer extends Renderer implements android.opengl.GLSurfaceView.Renderer {
    public EventSignal<Object> createdSignal;
    public EventSignal<Object> droppedSignal;
    public EventSignal<Object> frameSignal;
    public EventSignal<Object> drawnSignal;
    /**
     * Dispatched by setViewSize only when the width or height actually changes.
     */
    private EventSignal<Object> viewportSignal;
    private TextureManager textureManager;
    /**
     * Run once on the GL thread at the start of the next drawn frame, then removed. afterDrawCalls
     * likewise run right after renderStage.
     */
    public ArrayList<Runnable> beforeDrawCalls;
    public ArrayList<Runnable> afterDrawCalls;
    private StageHelper helper;
    private boolean renderingDisabled;
    private boolean paused;
    /**
     * While true, onDrawFrame skips rendering and both draw queues and only dispatches
     * frameSignal.
     */
    private boolean redrawRequested;
    /**
     * Projection matrix that starts as identity; setViewSize writes its entries 0, 5, 12 and 13.
     */
    private float[] camera;
    private TextureCache textureCache;
    private CameraHolder cameraHolder;
    private GLSurfaceView surfaceView;
    public GL10 gl;
    public float[] viewMatrix;
    public RectF viewRect;
    /**
     * While set, the clip that renderDisplayObject draws within, in place of the parent's.
     */
    public RectF clipRect;
    private int viewWidth;
    private int viewHeight;
    private int frameCount;
    /**
     * Milliseconds summed since lastFps was last updated; reset once it reaches 1000.
     */
    private int fpsAccumulator;
    private int lastFps;
    private long lastFrameTimeMs;
    private int frameRate;
    /**
     * Target time between frames, 1000 / frameRate truncated: 50 gives 20 ms, 60 gives 16.
     */
    private long frameIntervalMs;

    /**
     * True from construction or onSurfaceCreated until the next onSurfaceChanged consumes it.
     */
    private boolean firstSurface;
    private Ticker timer;
    public RenderStage stage;
    /**
     * Framebuffer names in binding order; the top entry is the bound one, and an empty stack means
     * framebuffer 0.
     */
    private final ArrayList<Integer> frameBufferStack;
    private int glVersion;
    private long lastTick;
    /**
     * Registered on the timer's tick rather than on viewportSignal; it only sets redrawRequested.
     */
    private final EventListener<Event> viewportListener;

    public GlStageRenderer(String name, GLSurfaceView glSurfaceView) {
        super(name);
        this.surfaceView = glSurfaceView;
        this.createdSignal = new EventSignal<>();
        this.droppedSignal = new EventSignal<>();
        this.frameSignal = new EventSignal<>();
        this.drawnSignal = new EventSignal<>();
        this.viewportSignal = new EventSignal<>();
        this.textureManager = new TextureManager(this);
        this.beforeDrawCalls = new ArrayList<>();
        this.afterDrawCalls = new ArrayList<>();
        this.textureCache = new TextureCache();
        this.camera = MatrixUtils.createIdentity();
        // Starts at 50 fps, so frames are spaced at least 20 ms apart.
        this.setFrameRate(50);
        this.firstSurface = true;
        this.timer = new Ticker(2000L, 1);
        this.lastTick = -1L;
        this.frameBufferStack = new ArrayList<>();
        this.glVersion = 2;
        this.viewportListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                GlStageRenderer.this.setRedrawRequested(true);
            }
        };
        // While paused, the timer switches drawing off once it fires
        this.timer.onTick.addListener(this.viewportListener);
    }

    protected abstract ThreadController createContext();

    /**
     * Creates the helper on first use. onSurfaceChanged replaces it and dispose clears it, after
     * which the next call here builds a fresh one.
     */
    private StageHelper ensureHelper() {
        StageHelper helper = this.helper;
        if (helper == null) {
            helper = new StageHelper(this);
            this.helper = helper;
        }

        return helper;
    }

    public final float[] getCamera() {
        return this.camera;
    }

    public final int getMaxTextureSize() {
        return this.ensureHelper().getMaxTextureSize();
    }

    public final int getWidth() {
        return this.viewWidth;
    }

    public final void invalidateAll() {
        this.textureManager.invalidateTextures();
    }

    public final boolean isRenderingDisabled() {
        return this.renderingDisabled;
    }

    /**
     * Unpausing clears redrawRequested and stops the timer so the next frame renders normally.
     * Pausing only sets the flag, and onDrawFrame then starts the timer.
     */
    public final void setPaused(boolean paused) {
        if(!paused) {
            this.redrawRequested = false;
            this.timer.stop();
        }

        this.paused = paused;
    }

    public final void unbindTextures() {
        ArrayList<Texture> textures = this.textureManager.getPendingTextures();
        int size = textures.size();

        for(int i = 0; i < size; ++i) {
            Texture baseTexture = textures.get(i);
            // Every pending texture must still have no GL name (-1); one that already has a name
            // throws.
            if(baseTexture.getGlTextureName() != -1) {
                throw new RuntimeException("baseTexture.glTextureName != -1");
            }

            // A bound texture leaves the pending list, so the same index is checked again
            if(this.textureManager.bindTexture((BaseTexture)baseTexture, baseTexture.getFiltering(), 0)) {
                --size;
                --i;
            }
        }

    }

    /**
     * Example: push(5), push(7), then pop binds 5 and a second pop binds 0, the default
     * framebuffer. Popping an empty stack throws.
     */
    public final void popFrameBuffer() {
        if(this.frameBufferStack.isEmpty()) {
            throw new IllegalStateException("Frame-buffer-stack is empty, unable to pop".toString());
        } else {
            this.frameBufferStack.remove(this.frameBufferStack.size() - 1);
            int frameBuffer = 0;
            if(!this.frameBufferStack.isEmpty()) {
                frameBuffer = this.frameBufferStack.get(this.frameBufferStack.size() - 1).intValue();
            }

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        }
    }

    /**
     * Binds before recording, so a later pop can restore whatever was on top before this push.
     */
    public final void pushFrameBuffer(int frameBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        this.frameBufferStack.add(frameBuffer);
    }

    public final void renderStage(@NotNull RenderStage stage) {
        // Released textures are deleted and transforms updated before the helper's frame begins,
        // so the frame draws with current state.
        this.textureManager.deleteGlTextures();
        stage.updateTransform();
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        this.ensureHelper().beginFrame();
        long now = System.currentTimeMillis();
        long elapsed = 0L;
        // The first frame only stores the time; throttling and fps counting begin with the second.
        if(this.lastFrameTimeMs == 0L) {
            this.lastFrameTimeMs = now;
        } else {
            long delta = now - this.lastFrameTimeMs;
            // A negative delta, e.g. after the clock moves back, counts as 0 ms.
            if(delta >= 0L) {
                elapsed = delta;
            }

            // Throttle to the requested frame rate
            if(elapsed < this.frameIntervalMs) {
                // Example: with a 20 ms interval and 12 ms elapsed, it sleeps 8 ms and then
                // measures again. If the sleep is interrupted, elapsed keeps its pre-sleep value.
                try {
                    Thread.sleep(this.frameIntervalMs - elapsed);
                    now = System.currentTimeMillis();
                    elapsed = now - this.lastFrameTimeMs;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            this.lastFrameTimeMs = now;
            this.fpsAccumulator += (int)elapsed;
            // lastFps becomes the number of frames counted in the window of at least 1000 ms just
            // ended. The counter then restarts, and this frame counts as the first of the next
            // window.
            if(this.fpsAccumulator >= 1000) {
                this.lastFps = this.frameCount;
                this.frameCount = 0;
                this.fpsAccumulator = 0;
            }

            ++this.frameCount;
        }

        // The thread controller is ticked after throttling, once per rendered frame.
        this.getThreadController().tick();
    }

    public final void renderDisplayObject(@NotNull DisplayObject displayObject) {
        StageHelper helper = this.ensureHelper();
        if(displayObject.isWorldVisible()) {
            helper.render(displayObject);
        }

        // The flush happens even when displayObject is hidden, so batched draws are never held over to a
        // later frame.
        helper.flush();
    }

    public final void setViewSize(int w, int h) {
        if(this.viewWidth != w || this.viewHeight != h) {
            this.viewWidth = w;
            this.viewHeight = h;
            // Orthographic projection from pixels to clip space, y pointing down
            float[] camera = this.camera;
            // With indexes 0 and 5 as scale and 12 and 13 as translation, an 800x600 view gives
            // 0.0025 and about -0.00333. So pixel x 0 maps to -1 and x 800 to 1, while y 0 maps to
            // 1 and y 600 to -1.
            camera[0] = (float)2 / (float)w;
            camera[5] = -2.0F / (float)h;
            camera[12] = -1.0F;
            camera[13] = 1.0F;
            this.viewportSignal.dispatch(null);
        }
    }

    public final void setCameraHolder(@Nullable CameraHolder cameraHolder) {
        this.cameraHolder = cameraHolder;
    }

    public final void setFrameRate(int value) {
        if(this.frameRate != value) {
            this.frameRate = value;
            this.frameIntervalMs = (long)((float)1000 / (float)value);
        }
    }

    public final void setCamera(@NotNull float[] camera) {
        this.camera = camera;
    }

    public final void setRedrawRequested(boolean redrawRequested) {
        this.redrawRequested = redrawRequested;
    }

    public final void requestRedraw() {
        // Only sets renderingDisabled, which isRenderingDisabled reports and cancelRedraw clears.
        this.renderingDisabled = true;
    }

    @Override
    @NotNull
    public RenderStage getStage() {
        // The stage is null before onSurfaceCreated creates one and after dispose, and in both
        // cases this throws.
        RenderStage stage = this.stage;
        if(stage == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }

        return stage;
    }

    @Override
    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    @Override
    public boolean isAvailable() {
        // Renderer listeners are notified after a frame only in this mode.
        return this.surfaceView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    }

    public void checkThread(@NotNull String from) {
        // Compares with the controller Platform reports for the calling thread, so calls from any
        // other thread throw with that thread named.
        if(this.getThreadController() != Platform.currentThreadController()) {
            throw new RuntimeException(from + " Wrong GL thread. Current:" + Thread.currentThread());
        }
    }

    @Override
    public void onDrawFrame(@Nullable GL10 gl) {
        // Once the thread controller is disposed, frames are ignored entirely.
        if(this.getThreadController().isDisposed()) {
            return;
        }

        RenderStage stage = this.stage;
        if(stage == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }

        // Starts the timer only once per pause; it keeps running until it ticks or
        // setPaused(false) stops it.
        if(this.paused && !this.redrawRequested && !this.timer.isRunning()) {
            this.timer.reset();
            this.timer.start();
        }

        if(this.redrawRequested) {
            this.frameSignal.dispatch(null);
        } else {
            // The size is read before running, so runnables added during the loop stay queued for
            // the next frame; only the first size entries are cleared.
            int size = this.beforeDrawCalls.size();
            if(size != 0) {
                for(int i = 0; i < size; ++i) {
                    this.beforeDrawCalls.get(i).run();
                }

                this.beforeDrawCalls.subList(0, size).clear();
            }

            this.renderStage(stage);
            size = this.afterDrawCalls.size();
            if(size != 0) {
                for(int i = 0; i < size; ++i) {
                    this.afterDrawCalls.get(i).run();
                }

                this.afterDrawCalls.subList(0, size).clear();
            }

            this.drawnSignal.dispatch(null);
            // drawnSignal fires on every drawn frame, while the inherited listeners fire only when
            // isAvailable holds.
            if(this.isAvailable()) {
                this.getListeners().dispatch(null);
            }

        }
    }

    @Override
    public void onSurfaceChanged(@NotNull GL10 gl, int w, int h) {
        RenderStage stage = this.stage;
        if(stage == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }

        // Only the first size change after a surface is created tears down and rebuilds GL-side
        // state; later changes just resize.
        if(this.firstSurface) {
            this.firstSurface = false;
            // Textures are invalidated and dropped is dispatched before the new helper exists.
            // created is dispatched only after the view size is set, so its listeners see the new
            // dimensions.
            this.invalidateAll();
            this.droppedSignal.dispatch(new Event("dropped"));
            StageHelper helper = this.helper;
            if(helper != null) {
                helper.dispose();
            }

            this.helper = new StageHelper(this);
            this.setViewSize(w, h);
            this.createdSignal.dispatch(new Event("created"));
            stage.setSize(w, h);
        } else {
            this.setViewSize(w, h);
            stage.setSize(w, h);
        }

    }

    @Override
    public void onSurfaceCreated(@NotNull GL10 gl, @NotNull EGLConfig config) {
        // A non-null gl here means an earlier context existed; the loss is logged and setup
        // continues.
        if(this.gl != null) {
            Log.error(new IllegalStateException("glContext lost"));
        }

        // Cached entries belong to the previous context, so they are cleared.
        this.textureCache.clear();
        this.gl = gl;
        // The thread context is created only while inactive; later surfaces reuse it.
        if(!this.isActive()) {
            this.setContext(this.createContext());
            this.setActive(true);
        }

        if(this.stage == null) {
            this.stage = new StageBase(this);
        }

        // Marks the next onSurfaceChanged as the first, so it rebuilds the helper and invalidates
        // textures.
        this.firstSurface = true;
        float[] maxAnisotropy = new float[1];
        int[] maxTextureSize = new int[1];
        GLES20.glGetFloatv(GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, maxAnisotropy, 0);
        this.setMaxAnisotropy((int)maxAnisotropy[0]);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        this.setMaxTextureSize(maxTextureSize[0]);
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        // Any version string without "2.0" counts as 3; a null string becomes "null" here and so
        // also gives 3.
        this.glVersion = !String.valueOf(version).contains("2.0")?3:2;
    }

    public final void dispose() {
        // Detaches the timer listener before tearing down the stage, helper and textures. The
        // thread controller is disposed only if a context was activated, and afterwards getStage
        // throws.
        this.setDisposed(true);
        this.timer.onTick.removeListener(this.viewportListener);
        DisplayObjectContainer stage = this.stage;
        if(stage != null) {
            stage.dispose();
            this.stage = null;
        }

        StageHelper helper = this.helper;
        if(helper != null) {
            helper.dispose();
            this.helper = null;
        }

        this.textureManager.clearAll();
        if(this.isActive()) {
            this.getThreadController().dispose();
        }

    }

    public final void cancelRedraw() {
        this.renderingDisabled = false;
    }

    public final TextureCache getTextureCache() {
        return this.textureCache;
    }

    public final double getTextureScale() {
        return this.textureManager.getMemoryMb();
    }

    public final int getFboHeight() {
        return this.ensureHelper().getFboHeight();
    }

    public final GLSurfaceView getSurfaceView() {
        return this.surfaceView;
    }

    public final int getGlVersion() {
        return this.glVersion;
    }

    public final int getHeight() {
        return this.viewHeight;
    }

    public final int getLastFps() {
        return this.lastFps;
    }

    public final EventSignal<Object> getViewportSignal() {
        return this.viewportSignal;
    }
}
