/*
 * Holds one fixed RenderStage, exposed only to subclasses and the package, together with an event
 * signal for listeners.
 */
package rs.lib.mp.atlas;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;

public class StageHolder {
    private final RenderStage stage;
    private EventSignal<Event> listeners;

    public StageHolder (RenderStage stage) {
        this.stage = stage;
        this.listeners = new EventSignal<>();
    }

    public final EventSignal<Event> getListeners() {
        return this.listeners;
    }

    protected final RenderStage getStage() {
        return this.stage;
    }
}
