/*
 * Holds a rain box and a snow box, both built from the same stage, and resizes both to fill its
 * own bounds on every layout.
 */
package yo.lib.gl.stage.cover;

import kit.base.glthread.display.GlContainer;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.rain.RainBox;
import yo.lib.gl.stage.cover.snow.SnowBox;

public class PrecipiBox extends GlContainer {
    public RainBox rainBox;
    public SnowBox snowBox;

    public PrecipiBox(YoStage yoStage) {
        this.rainBox = new RainBox(yoStage);
        addChild(this.rainBox);
        this.snowBox = new SnowBox(yoStage);
        addChild(this.snowBox);
    }

    @Override
    protected void doDispose() {
        // Both references are cleared before the base dispose runs, and doLayout dereferences
        // them, so layout must not run after dispose.
        this.rainBox = null;
        this.snowBox = null;
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        this.snowBox.setSize(getWidth(), getHeight());
        this.rainBox.setSize(getWidth(), getHeight());
    }
}
