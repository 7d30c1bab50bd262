/*
 * Immutable scroll event named RsScrollEvent. It keeps the pointer events it came from, together
 * with horizontal and vertical deltas chosen by whoever creates it.
 */
package rs.lib.mp.atlas;

import rs.lib.mp.event.Event;

public final class ScrollEvent extends Event {
    private final float deltaX;
    private final float deltaY;
    private final RenderEvent endEvent;
    private final RenderEvent startEvent;
    private final RenderEvent sourceEvent;

    public final float getDeltaX() {
        return this.deltaX;
    }

    public final float getDeltaY() {
        return this.deltaY;
    }

    public final RenderEvent getEndEvent() {
        return this.endEvent;
    }

    public final RenderEvent getSourceEvent() {
        return this.sourceEvent;
    }

    /**
     * The deltas are stored as given, not computed from the two events.
     */
    public ScrollEvent(RenderEvent sourceEvent, RenderEvent startEvent, RenderEvent endEvent, float deltaX, float deltaY) {
        super("RsScrollEvent");

        this.sourceEvent = sourceEvent;
        this.startEvent = startEvent;
        this.endEvent = endEvent;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }
}
