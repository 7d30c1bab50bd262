/*
 * Mutable 2D float point with public fields, changed in place by set or copyFrom; the no-argument
 * constructor leaves it at the origin.
 */
package rs.lib.mp.atlas;

public final class PointF {
    public float x = 0.0f;
    public float y = 0.0f;

    public PointF() {
    }

    public final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(PointF p) {
        this.x = p.x;
        this.y = p.y;
    }

    public String toString()
    {
        return "x=" + this.x + ", y=" + this.y;
    }

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
