/*
 * Base container for parts of a YoStage. It reaches the stage's model and sound manager through
 * the stage, and it forwards the model's change events to doStageChange while its content is
 * visible. The listener is added when content becomes visible and removed when content is hidden.
 */
package yo.lib.gl.stage;

import kit.base.glthread.display.GlContainer;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.audio.SoundManager;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.model.YoStageModel;

public class StagePartBox extends GlContainer {

    protected YoStage yostage;
    /**
     * One listener instance, so removeListener matches the earlier addListener.
     */
    private final EventListener<DeltaEvent> onStageModelChange;

    public StagePartBox(YoStage yostage) {
        super();
        Intrinsics.checkNotNullParameter(yostage, "yostage");
        this.yostage = yostage;
        onStageModelChange = new EventListener<DeltaEvent>() {
            @Override
            public void onEvent(DeltaEvent event) {
                doStageChange(event);
            }
        };
    }

    public final YoStageModel getModel() {
        return this.yostage.getModel();
    }

    public final SoundManager getSoundManager() {
        return getModel().soundManager;
    }

    @Override
    public boolean isContentVisible() {
        return super.isContentVisible();
    }

    @Override
    protected void setContentVisible(boolean value) {
        // Returning early on an unchanged value keeps the listener from being added twice.
        if (super.isContentVisible() == value) return;
        super.setContentVisible(value);
        if (value) {
            getModel().onChange.addListener(onStageModelChange);
        } else {
            getModel().onChange.removeListener(onStageModelChange);
        }
    }

    /**
     * Does nothing here; subclasses override it to react to model changes.
     */
    protected void doStageChange(DeltaEvent event) {

    }

}
