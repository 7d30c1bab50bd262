/*
 * Root container of the display tree the renderer draws; it holds the renderer, the stage size and
 * orientation, the background colour and several signals. Drawing helpers (batch, mask renderer,
 * render pass, stage holder) are built lazily through overridable create methods the first time a
 * getter asks for them. Children added or removed directly get this stage set or cleared as their
 * root. setSize fires sizeSignal when the dimensions change, and a long-period ticker re-fires
 * stageSignal until doDispose stops it and disposes the helpers.
 */
package rs.lib.mp.atlas;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.texture.font.FontBase;
import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.render.mask.MaskRenderer;
import rs.lib.mp.render.pass.RenderPass;
import rs.lib.mp.time.Ticker;

public class RenderStage extends DisplayObjectContainer {
    public EventSignal<Object> sizeSignal;
    private Renderer renderer;
    private EventSignal<Object> textureSignal;
    private EventSignal<Object> stageSignal;
    private final EventSignal<Event> keyEventSignal = new EventSignal<>();
    private Ticker timer;
    private float[] vertices;
    private float[] uvs;
    private float[] indices;
    private int width;
    private int height;
    private boolean portrait;
    /**
     * Fires stageSignal, not sizeSignal, with a null payload on each ticker tick.
     */
    private final EventListener<Event> resizeListener = new EventListener<Event>(){
        @Override
        public void onEvent(Event event) {
            getStageSignal().dispatch((Object)null);
        }
    };
    private final float[] backgroundRgb = {0.0f, 0.0f, 0.0f};
    /**
     * kotlin.lazy defaults to synchronized initialisation, so each factory runs once even if
     * getters race.
     */
    private final Lazy<StageHolder> helper = LazyKt.lazy(new Function0<StageHolder>(){

        @Override
        public final StageHolder invoke() {
            return RenderStage.this.createStageHelper();
        }
    });
    private final Lazy<FontBase> batch = LazyKt.lazy(new Function0<FontBase>(){

        @Override
        public final FontBase invoke() {
            return RenderStage.this.createSpriteBatch();
        }
    });
    private final Lazy<MaskRenderer> maskRenderer = LazyKt.lazy(new Function0<MaskRenderer>(){

        @Override
        public final MaskRenderer invoke() {
            return RenderStage.this.createMaskRenderer();
        }
    });
    private final Lazy<RenderPass> renderPass = LazyKt.lazy(new Function0<RenderPass>(){

        @Override
        public final RenderPass invoke() {
            return RenderStage.this.createRenderPass();
        }
    });

    public RenderStage(Renderer renderer) {
        this.vertices = ColorTransformUtil.create();
        this.uvs = ColorTransformUtil.create();
        this.indices = ColorTransformUtil.create();
        this.sizeSignal = new EventSignal<>();
        this.textureSignal = new EventSignal<>();
        this.stageSignal = new EventSignal<>();
        this.renderer = renderer;
        // Re-dispatches the stage signal every 12 hours.
        Ticker ticker = new Ticker(43200000L);
        ticker.onTick.add(this.resizeListener);
        ticker.start();
        // Kept so that doDispose can detach the listener and stop the ticker.
        this.timer = ticker;
        this.setInteractive(true);
    }

    public FontBase createSpriteBatch() {
        return new FontBase();
    }

    @Override
    public void addChild(DisplayObject displayObject) {
        super.addChild(displayObject);
        // Set after the base class has inserted the child, so a failing insert leaves the child's
        // root unchanged.
        displayObject.setStageRoot(this);
    }

    @Override
    public void addChildAt(DisplayObject displayObject, int i) {
        super.addChildAt(displayObject, i);
        displayObject.setStageRoot(this);
    }

    public StageHolder createStageHelper() {
        return new StageHolder(this);
    }

    public RenderPass createRenderPass() {
        return new RenderPass(this);
    }

    public MaskRenderer createMaskRenderer() {
        return new MaskRenderer(this);
    }

    @Override
    protected void doDispose() {
        // Because disposal goes through the getters, a helper that was never used is created here
        // just to be disposed.
        this.getBatch().dispose();
        this.getMaskRenderer().dispose();
        this.getRenderPass().dispose();
        this.timer.onTick.remove(this.resizeListener);
        this.timer.stop();
        // After disposal, getRenderer returns null.
        this.renderer = null;
    }

    /**
     * Returns the live array, so it reflects later setBackgroundColor calls, and writes to it
     * change the stored colour.
     */
    public final float[] getBackgroundRgb() {
        return this.backgroundRgb;
    }

    public final FontBase getBatch() {
        return this.batch.getValue();
    }

    public final StageHolder getHelper() {
        return this.helper.getValue();
    }

    public final int getHeight() {
        return this.height;
    }

    public final MaskRenderer getMaskRenderer() {
        return this.maskRenderer.getValue();
    }

    public final EventSignal<Object> getStageSignal() {
        return this.stageSignal;
    }

    /**
     * Keys reach listeners here before the focus manager.
     */
    public final EventSignal<Event> getKeyEventSignal() {
        return this.keyEventSignal;
    }

    public final EventSignal<Object> getTextureSignal() {
        return this.textureSignal;
    }

    public final float[] getVertices() {
        return this.vertices;
    }

    public final RenderPass getRenderPass() {
        return this.renderPass.getValue();
    }

    public final Renderer getRenderer() {
        return this.renderer;
    }

    public final float[] getUvs() {
        return this.uvs;
    }

    public final float[] getIndices() {
        return this.indices;
    }

    public final int getWidth() {
        return this.width;
    }

    public final boolean isPortrait() {
        return this.portrait;
    }

    public final void setBackgroundColor(int color) {
        float f = 255.0f;
        // Takes bits 16-23, 8-15 and 0-7 as red, green and blue scaled to 0..1 and ignores any
        // higher byte; e.g. 0xFF8000 gives 1.0, about 0.502 and 0.0.
        this.backgroundRgb[0] = (float)(color >> 16 & 255) / f;
        this.backgroundRgb[1] = (float)(color >> 8 & 255) / f;
        this.backgroundRgb[2] = (float)(color & 255) / f;
    }

    @Override
    public void removeChild(DisplayObject displayObject) {
        super.removeChild(displayObject);
        displayObject.setStageRoot(null);
    }

    public final void setSize(int width, int height) {
        // An unchanged size returns early, so listeners hear only real changes; portrait is true
        // when width <= height, so 800x800 counts as portrait.
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        this.portrait = width <= height;
        this.sizeSignal.dispatch((Object)null);
    }

    @Override
    public void updateTransform() {
        // Only the children are updated, not the stage's own transform; the count is read once, so
        // the child list must not change during the loop.
        int size = this.getChildren().size();
        int i = 0;
        while (i < size) {
            this.getChildren().get(i).updateTransform();
            ++i;
        }
    }
}
