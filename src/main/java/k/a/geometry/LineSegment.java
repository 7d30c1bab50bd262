/*
 * A mutable 2D segment between two points, from which it derives deltas, length and angle.
 */
package k.a.geometry;

import rs.lib.mp.atlas.PointF;

public class LineSegment {

    public PointF start;
    public PointF end;

    public LineSegment(float startX, float startY, float endX, float endY) {
        // A NaN coordinate becomes 0, so the constructor never stores NaN; setStart and setEnd do
        // not do this.
        if (Float.isNaN(startX)) {
            startX = 0;
        }
        if (Float.isNaN(startY)) {
            startY = 0;
        }
        if (Float.isNaN(endX)) {
            endX = 0;
        }
        if (Float.isNaN(endY)) {
            endY = 0;
        }
        this.start = new PointF(startX, startY);
        this.end = new PointF(endX, endY);
    }

    // Angle in degrees.
    public float getAngle() {
        float dx = this.getDx();
        float dy = this.getDy();
        float len = this.getLength();
        // Dividing both deltas by the same positive length leaves the atan2 result unchanged; for
        // a zero-length segment both become 0/0 = NaN and the angle is NaN. Example: start (0,0),
        // end (1,1) gives atan2(0.707, 0.707) = 45 degrees; results lie in (-180, 180].
        return (float) (Math.atan2(dy / len, dx / len) * 180 / Math.PI);
    }

    public float getDx() {
        return this.end.x - this.start.x;
    }

    public float getDy() {
        return this.end.y - this.start.y;
    }

    public float getLength() {
        float dx = this.getDx();
        float dy = this.getDy();
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Writes into the existing end point, so code holding that PointF through the public field
     * sees the change.
     */
    public void setEnd(float x, float y) {
        this.end.x = x;
        this.end.y = y;
    }

    public void setStart(float x, float y) {
        this.start.x = x;
        this.start.y = y;
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
