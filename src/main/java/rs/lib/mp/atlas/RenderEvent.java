/*
 * Abstract base for pointer input events: subclasses supply multi-pointer data through the
 * abstract accessors, while the base keeps the type, position and timestamp fixed from
 * construction. isDown, isMove and isUp group the integer type codes so that handlers need not
 * compare raw codes.
 */
package rs.lib.mp.atlas;

import kotlin.jvm.internal.DefaultConstructorMarker;
import rs.lib.mp.event.Event;

/**
 * Pointer event with a numeric type, fixed coordinates and a timestamp. handled, nativeEvent and
 * target are left open for handlers to set.
 */
public abstract class RenderEvent
extends Event {
    public boolean handled;
    public Object nativeEvent;
    public DisplayObject target;

    public abstract int getActionIndex();

    public abstract int getPointerId(int index);

    public abstract int getPointerCount();

    public abstract int findPointerIndex(int pointerId);

    public abstract float getPointerX(int index);

    public abstract float getPointerY(int index);

    private final int type;
    private final float x;
    private final float y;
    private final long timestamp;

    public static final Companion companion = new Companion(null);

    public final int getType() {
        return this.type;
    }

    public final Object getNativeEvent() {
        return this.nativeEvent;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    /**
     * Codes 0 and 5 are downs, 2 is a move, and 1, 3 and 6 are ups; any other code, such as 4,
     * makes all three checks false.
     */
    public final boolean isDown() {
        int type = this.type;
        return type == 0 || type == 5;
    }

    public final boolean isMove() {
        return this.type == 2;
    }

    public final boolean isUp() {
        int type = this.type;
        return type == 1 || type == 3 || type == 6;
    }

    public final void setNativeEvent(Object nativeEvent) {
        this.nativeEvent = nativeEvent;
    }

    public RenderEvent(int type, float x, float y, long timestamp) {
        // Every instance carries the event name RsEvent, whatever its type.
        super("RsEvent");
        this.type = type;
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
