/*
 * Root stage container that holds exactly one current landscape inside landscapeContainer and owns
 * the stage model, a texture controller and an optional sound player. setLandscapeOrNull is the
 * single path that swaps landscapes. Null selects a lazily created SkyLandscape stub, which is
 * only detached when replaced, while other landscapes are detached and disposed. Each swap sizes,
 * attaches and starts the new landscape, lays it out, and dispatches onLandscapeChange with the
 * old and new landscape. doLayout fits the landscape to the stage size, centers it vertically,
 * passes the parallax rotation to its view and clips to the overlap. Play state goes to both model
 * and landscape.
 */
package yo.lib.gl.stage;

import kit.base.glthread.display.GlContainer;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Log2;
import rs.lib.mp.atlas.DisplayObject;
import rs.lib.mp.atlas.DisplayObjectContainer;
import rs.lib.mp.atlas.PointF;
import rs.lib.mp.atlas.RectF;
import rs.lib.mp.texture.font.FontDescriptor;
import rs.lib.mp.audio.SoundManager;
import rs.lib.mp.audio.SoundPlayer;
import rs.lib.mp.gl2.GlStageRenderer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.mp.model.location.moment.MomentModel;

public final class YoStage extends GlContainer {
    private YoStageTextureController textureController;
    public FontDescriptor smallFontStyle;
    public FontDescriptor mediumFontStyle;
    private YoStageModel model;
    private Landscape _landscape;
    private int hudDisclosureY;
    private GlContainer landscapeContainer = new GlContainer();
    public EventSignal<Event> onLandscapeChange = new EventSignal<Event>();
    /**
     * Holds the last parallax rotation so that later layouts can reapply it to whichever landscape
     * is current.
     */
    private final PointF parallaxRotation;
    private boolean isParallaxEnabled;
    private SkyLandscape stubLandscape;
    public boolean landscapePreview;
    private GlStageRenderer renderer;
    private SoundPlayer soundPlayer;

    /**
     * momentModel and renderer are required; soundManager may be null, and in that case no sound
     * player is created and getSoundPlayer returns null.
     */
    public YoStage(MomentModel momentModel, GlStageRenderer renderer, SoundManager soundManager) {
        super();
        Intrinsics.checkNotNullParameter(momentModel, "momentModel");
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        this.textureController = new YoStageTextureController(renderer);
        this.model = new YoStageModel(momentModel, soundManager);
        parallaxRotation = new PointF(0.0f, 0.0f);
        name = "YoStage";
        this.setStage(renderer.stage);
        this.renderer = renderer;
        // Landscapes are added to this inner container, not to the stage itself.
        addChild(this.landscapeContainer);
        if (soundManager != null) {
            this.soundPlayer = new SoundPlayer(soundManager);
        }
    }

    public final void init() {
    }

    private final void reflectScrollAndParallaxToLandscape() {
        Landscape landscape = this._landscape;
        // Throws when no landscape is set, so calling setParallaxRotation with a changed value
        // before any landscape is installed fails.
        if (landscape == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else if (landscape.getWidth() == 0.0f) {
            return;
        } else {
            LandscapeView view = landscape.getView();
            // A view that runs its own parallax animation is left untouched.
            if (view.isOwnParallaxAnimation()) return;
            view.setParallaxRotation(parallaxRotation.x, parallaxRotation.y);
        }
    }

    public final void closeLandscape() {
        setLandscapeOrNull(null);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        model.ticker30.setEnabled(false);
        // The reference is cleared after disposal, so doDispose finds no landscape to dispose
        // again.
        if (this._landscape != null) {
            Landscape landscape = this._landscape;
            landscape.detach();
            landscape.dispose();
            this._landscape = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doContentPlay(boolean value) {
        // Play state goes to the model and, if one is set, to the current landscape.
        model.setPlay(value);
        GlContainer landscape = this._landscape;
        if (landscape != null) {
            landscape.setPlay(value);
        }
    }

    @Override
    protected void doContentVisible(boolean value) {
        // Only showing the stage schedules a layout; hiding does nothing.
        if (value) {
            this.invalidate();
        }
    }

    @Override
    public void doDispose() {
        this.model.dispose();
        if (this._landscape != null) {
            DisplayObjectContainer landscape = this._landscape;
            landscape.dispose();
        }
        // The stub is kept for reuse while the stage lives; when another landscape replaced it, it
        // is off the stage and is disposed here.
        if (this.stubLandscape != null && !this.stubLandscape.isDisposed()) {
            this.stubLandscape.dispose();
        }
        this.textureController.dispose();
        // The field is nulled so getSoundPlayer no longer returns a disposed player.
        if (this.soundPlayer != null) {
            this.soundPlayer.dispose();
            this.soundPlayer = null;
        }
        super.doDispose();
    }

    @Override
    protected void doLayout() {

        if (this._landscape != null) {
            Landscape _landscape = this._landscape;
            // Layout is skipped while hidden; doContentVisible invalidates again when the stage is
            // shown.
            if (!isContentVisible()) return;
            // A NaN size means the stage is not measured yet; the viewport is then left as it was,
            // but centering and clipping still run.
            if (!Float.isNaN(this.getWidth()) && !Float.isNaN(this.getHeight())) {
                _landscape.setViewport((int)this.getWidth(), (int)this.getHeight());
                _landscape.apply();
            }
            // Center the landscape vertically when it is shorter than the stage
            if (_landscape.getHeight() < this.getHeight()) {
                // Example: a stage 1000 tall and a landscape 800 tall give y = 100.
                _landscape.setY(this.getHeight() / 2 - _landscape.getHeight() / 2);
            } else {
                _landscape.setY(0.0f);
            }
            this.reflectScrollAndParallaxToLandscape();
            // The clip rect is the part of the landscape that lies inside the stage bounds.
            RectF myClipRect = new RectF(0.0f, 0.0f, this.getWidth(), this.getHeight());
            RectF child = new RectF(_landscape.getX(), _landscape.getY(), _landscape.getWidth(), _landscape.getHeight());
            RectF clipRectPage = myClipRect.intersection(child);
            this.setClipRect(clipRectPage);
        }

    }

    public final int getHudDisclosureY() {
        return this.hudDisclosureY;
    }

    /**
     * Throws instead of returning null; use getLandscapeOrNull when no landscape may be set.
     */
    public final Landscape getLandscape() {
        Landscape landscape = this.getLandscapeOrNull();
        if (landscape == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            return landscape;
        }
    }

    public final GlContainer getLandscapeContainer() {
        return this.landscapeContainer;
    }

    public final Landscape getLandscapeOrNull() {
        return this._landscape;
    }

    public final YoStageModel getModel() {
        return this.model;
    }

    public final GlStageRenderer getRenderer() {
        return this.renderer;
    }

    public final SoundPlayer getSoundPlayer() {
        return this.soundPlayer;
    }

    public final YoStageTextureController getTextureController() {
        return this.textureController;
    }

    public final boolean isParallaxEnabled() {
        return this.isParallaxEnabled;
    }

    /**
     * Created on first request and then reused, so every caller gets the same stub instance.
     */
    public final SkyLandscape requestStubLandscape() {
        SkyLandscape landscape = this.stubLandscape;
        if (landscape != null) {
            return landscape;
        } else {
            this.stubLandscape = new SkyLandscape(this);
            return this.stubLandscape;
        }
    }

    public final void setHudDisclosureY(int value) {
        this.hudDisclosureY = value;
    }

    public final void setLandscape(Landscape value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.setLandscapeOrNull(value);
    }

    public final void setLandscapeContainer(GlContainer landscapeContainer) {
        Intrinsics.checkNotNullParameter(landscapeContainer, "<set-?>");
        this.landscapeContainer = landscapeContainer;
    }

    public final void setLandscapeOrNull(Landscape newLandscape) {
        Landscape value;
        // The stub is requested on every call, so it exists even when a real landscape is passed.
        Landscape stub = this.requestStubLandscape();
        if (newLandscape != null) {
            value = newLandscape;
        } else {
            value = stub;
        }

        // Setting the current landscape again does nothing and dispatches no event.
        if (Intrinsics.areEqual(this._landscape, value)) {
            return;
        }

        // A missing info is only logged; attach still receives it as null.
        if (value.info == null) {
            Log2.warn("YoStage.setLandscape(), landscape.info is null, landscape=" + value);
        }

        LandscapeChangeEvent event = new LandscapeChangeEvent();
        if (this._landscape != null) {
            Landscape oldLandscape = this._landscape;
            // The stub landscape is reused, so it is only detached, not disposed
            if (Intrinsics.areEqual(oldLandscape, stub)) {
                Landscape landscape = stub;
                landscape.detach();
                this.landscapeContainer.removeChild(landscape);
            } else {
                DisplayObject ch = this._landscape;
                oldLandscape.detach();
                this.landscapeContainer.removeChild(ch);
                oldLandscape.dispose();
            }
        }

        // The viewport is set before attach, so the landscape attaches at the stage's size when
        // that size is known.
        if (!Float.isNaN(this.getWidth()) && !Float.isNaN(this.getHeight())) {
            value.setViewport((int)this.getWidth(), (int)this.getHeight());
        }

        // The old landscape is read into the event before the field is overwritten.
        event.oldLandscape = this._landscape;
        event.newLandscape = value;
        this._landscape = value;
        this.landscapeContainer.addChild(value);
        value.attach(value.info);
        // The new landscape takes the stage's current play state.
        value.setPlay(this.isContentPlay());
        // Layout runs at once only when visible; a hidden stage is laid out when shown.
        if (this.isContentVisible()) {
            this.invalidate();
            this.apply();
        }

        LandscapeView view = value.getView();
        // Start slightly zoomed in and animate back to the original transform
        if (!this.renderer.isAvailable() && view.isReadyToTransform() && view.defaultTransform != null) {
            LandscapeTransform t = view.getTransform();
            if (t == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            // t2 is a copy of the current transform that serves as the animation target; t3 starts
            // 5% larger.
            LandscapeTransform t2 = new LandscapeTransform(t);
            LandscapeTransform t3 = new LandscapeTransform(t2);
            t3.scale *= 1.05F;
            view.assignTransform(t3);
            view.animateTransform(t2, 0.000625F);
        }

        // opened is called before listeners hear of the change.
        value.opened();
        this.onLandscapeChange.dispatch(event);

    }

    public final void setParallaxEnabled(boolean enabled) {
        // Only a real change invalidates the landscape.
        if (this.isParallaxEnabled != enabled) {
            this.isParallaxEnabled = enabled;
            GlContainer landscape = this._landscape;
            if (landscape != null) {
                landscape.invalidate();
            }
        }
    }

    public final void setParallaxRotation(float x, float y) {
        PointF value = this.parallaxRotation;
        // Unchanged values return early; otherwise the new rotation is pushed to the landscape
        // view.
        if (value.x == x && value.y == y) return;
        value.x = x;
        value.y = y;
        this.reflectScrollAndParallaxToLandscape();
    }

    /**
     * Same effect as closeLandscape: the stub becomes the current landscape.
     */
    public final void setStubLandscape() {
        setLandscapeOrNull(null);
    }
}
