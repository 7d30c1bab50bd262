/*
 * Carries one step of a pinch gesture to listeners and keeps the touch event it came from, so a
 * handler can reach the raw input. All fields are fixed at construction.
 */
package rs.lib.mp.atlas;

import rs.lib.mp.event.Event;

/**
 * Pinch gesture: the focus point, the scale factor since the last event, and the phase (0 scale,
 * 1 begin, 2 end).
 */
public final class ScaleEvent extends Event {
    private final RenderEvent sourceEvent;
    private final float focusX;
    private final float focusY;
    private final float scale;
    private final int phase;

    public ScaleEvent(RenderEvent sourceEvent, float focusX, float focusY, float scale, int phase) {
        super("RsScaleEvent");
        this.sourceEvent = sourceEvent;
        this.focusX = focusX;
        this.focusY = focusY;
        // Each scale is relative to the previous event, so the total over several events is their
        // product: 1.1 then 1.1 gives 1.21.
        this.scale = scale;
        this.phase = phase;
    }

    public final RenderEvent getSourceEvent() {
        return this.sourceEvent;
    }

    public final float getFocusX() {
        return this.focusX;
    }

    public final float getFocusY() {
        return this.focusY;
    }

    public final float getScale() {
        return this.scale;
    }

    public final int getPhase() {
        return this.phase;
    }
}
