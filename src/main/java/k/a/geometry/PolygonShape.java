/*
 * A polygon stored as a flat array of x, y pairs, with a bounding rectangle that is computed once
 * and cached, and a point containment test that PolygonUtils performs.
 */
package k.a.geometry;

import rs.lib.mp.atlas.RectF;

/**
 * Arbitrary polygon shape
 **/
public class PolygonShape {

    public double[] points;

    private RectF bounds = null;

    public PolygonShape(double[] points) {
        this.points = points;
    }

    public RectF getBounds() {
        // Once the bounds are built they are returned as they are, so later changes to points do
        // not show up here.
        if (this.bounds == null) {
            // An odd trailing value is ignored. An empty array leaves the bounds null, so null is
            // returned and the scan runs again on the next call.
            int count = (int) (this.points.length / 2f);
            for (int i = 0; i < count; i++) {
                double x = this.points[i * 2];
                double y = this.points[i * 2 + 1];
                if (this.bounds == null) {
                    // The first point starts a zero-size rectangle at itself.
                    this.bounds = new RectF((float) x, (float) y, 0, 0);
                }
                else {
                    if (x < this.bounds.getX()) {
                        // Growing to the left keeps the right edge fixed: with x=0, width=4 and a
                        // new x=-2, the width becomes 4+0-(-2)=6 and x becomes -2.
                        this.bounds.setWidth((float) (this.bounds.getWidth() + this.bounds.getX() - x));
                        this.bounds.setX((float) x);
                    }
                    if (y < this.bounds.getY()) {
                        this.bounds.setHeight((float) (this.bounds.getHeight() + this.bounds.getY() - y));
                        this.bounds.setY((float) y);
                    }
                    // Checked against the edges as already updated, so a point extends at most one
                    // side on each axis.
                    if (x > this.bounds.getX() + this.bounds.getWidth()) {
                        this.bounds.setWidth((float) (x - this.bounds.getX()));
                    }
                    if (y > this.bounds.getY() + this.bounds.getHeight()) {
                        this.bounds.setHeight((float) (y - this.bounds.getY()));
                    }
                }
            }
        }
        return this.bounds;
    }

    public boolean contains(double x, double y) {
        return PolygonUtils.containsPoint(x, y, this.points);
    }
}
