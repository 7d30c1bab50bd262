/*
 * Abstract base for a renderer. It keeps the name, an event signal for listeners, the ready,
 * active and disposed flags, a priority and a layer, texture limits, and the ThreadController its
 * work runs under. Subclasses supply the stage, the texture manager and an availability check.
 * Readiness, priority, layer, disposal and the controller can only be changed through protected
 * setters. Priority and max anisotropy start at 1; layer and max texture size start at 0.
 */
package rs.lib.mp.atlas;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.thread.ThreadController;

public abstract class Renderer {
    public String name;
    private EventSignal<Event> listeners;
    private int priority;
    private int layer;
    private boolean ready;
    private boolean active;
    private boolean disposed;
    private int maxAnisotropy = 1;
    private int maxTextureSize;
    protected ThreadController threadController;

    public Renderer(String name) {
        this.name = name;
        this.listeners = new EventSignal<>();
        this.priority = 1;
    }

    public abstract RenderStage getStage();

    public abstract TextureManager getTextureManager();

    public abstract boolean isAvailable();

    public final int getPriority() {
        return this.priority;
    }

    public final int getLayer() {
        return this.layer;
    }

    public final EventSignal<Event> getListeners() {
        return this.listeners;
    }

    public final ThreadController getThreadController() {
        return this.threadController;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isActive() {
        return this.active;
    }

    protected final void setReady(boolean value) {
        this.ready = value;
    }

    protected final void setPriority(int value) {
        this.priority = value;
    }

    protected final void setLayer(int value) {
        this.layer = value;
    }

    /**
     * Stores the controller without binding it to a thread, unlike setContext.
     */
    protected final void setThreadController(ThreadController value) {
        this.threadController = value;
    }

    public final void setActive(boolean value) {
        this.active = value;
    }

    /**
     * The thread controller that the renderer's work runs on; it is set on that thread, which it
     * is bound to here.
     */
    public final void setContext(ThreadController context) {
        this.threadController = context;
        context.bindToCurrentThread();
    }

    public final boolean isDisposed() {
        return this.disposed;
    }

    protected final void setDisposed(boolean value) {
        this.disposed = value;
    }

    public final int getMaxAnisotropy() {
        return this.maxAnisotropy;
    }

    public final void setMaxAnisotropy(int value) {
        this.maxAnisotropy = value;
    }

    /**
     * Not final, so a subclass may report a different limit from the stored one.
     */
    public int getMaxTextureSize() {
        return this.maxTextureSize;
    }

    public final void setMaxTextureSize(int value) {
        this.maxTextureSize = value;
    }
}
