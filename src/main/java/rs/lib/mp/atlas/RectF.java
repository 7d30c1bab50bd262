/*
 * Axis-aligned float rectangle stored as its top-left corner plus width and height, with right and
 * bottom derived on demand. Containment tests treat all four edges as inclusive. intersectionInto
 * builds on contains and containsPoint to find the overlap, and can write into a caller-owned
 * RectF so that no object is allocated. Every size read goes through the overridable getWidth and
 * getHeight, and every size write goes through setWidth and setHeight.
 */
package rs.lib.mp.atlas;

public class RectF {
    /**
     * This point has top left position.
     */
    private float x;
    private float y;
    private float width;
    private float height;
    private float pivotX;
    private float pivotY;

    public final float getArea() {
        return this.getWidth() * this.getHeight();
    }

    /**
     * True when rect lies wholly inside this one; shared edges count, so a rectangle contains
     * itself.
     */
    public final boolean contains(RectF rect) {
        if (this.x <= rect.x && this.y <= rect.y && rect.x + rect.getWidth() <= this.x + this.getWidth()) {
            float f = rect.y + rect.getHeight();
            float f1 = this.y;
            float f2 = this.getHeight();
            return f <= f1 + f2;
        }
        return false;
    }

    /**
     *
     * @param x Inclusive x value.
     * @param y Inclusive y value.
     */
    public final boolean containsPoint(float x, float y) {
        // Right and bottom edges are inclusive too, so for (0,0,10,10) the point (10,10) counts as
        // inside.
        return this.x <= x && this.y <= y && x <= this.x + this.getWidth() && y <= this.y + this.getHeight();
    }

    public final void setFrom(RectF rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.setWidth(rect.getWidth());
        this.setHeight(rect.getHeight());
    }

    /**
     * @return true if deviation from given rectangle parameters is less that eps = 0.001.
     * It leads to commutative operation: rect1.isSameAs(rect2) && rect2.isSameAs(rect1).
     */
    public final boolean isSameAs(RectF rect) {
        double eps = 0.001;
        // Each of the four differences must be within 0.001; the height test is strict, while the
        // other three also accept a difference of exactly 0.001.
        return !(Math.abs(this.x - rect.x) > eps) && !(Math.abs(this.y - rect.y) > eps) && !(Math.abs(this.getWidth() - rect.getWidth()) > eps) && Math.abs(this.getHeight() - rect.getHeight()) < eps;
    }

    public final float getBottom() {
        return this.y + this.getHeight();
    }

    /**
     * Non-final like getWidth, setWidth and setHeight; area, right, bottom, containment and
     * intersection all go through these, so an override changes every derived value.
     */
    public float getHeight() {
        return this.height;
    }

    public final float getRight() {
        return this.x + this.getWidth();
    }

    public float getWidth() {
        return this.width;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public final RectF intersection(RectF rect) {
        return this.intersectionInto(rect, null);
    }

    /**
     * @param rect       The rect to check intersection.
     * @param result if is null, creates new RectF.
     * @return        The result rect with result intersection of current rectangle and rect.
     */
    public final RectF intersectionInto(RectF rect, RectF result) {
        // A fresh result is allocated only when none is given; a supplied one is overwritten, and
        // at the final null return its x and y may already have been changed.
        if (result == null) {
            result = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        }
        // Full containment returns a copy of the inner rectangle at once, which also covers
        // identical rectangles.
        if (this.contains(rect))
        {
            result.setFrom(rect);
            return result;
        }
        if (rect.contains(this))
        {
            result.setFrom(this);
            return result;
        }

        // These branches pick the overlap's top-left: either a corner of one rectangle lying
        // inside the other, or, for crossing rectangles, the x of one and the y of the other. If
        // none applies, the rectangles do not overlap and null is returned.
        if (rect.containsPoint(this.x, this.y))
        {
            result.x = this.x;
            result.y = this.y;
        }
        else if (this.containsPoint(rect.x, rect.y))
        {
            result.x = rect.x;
            result.y = rect.y;
        }
        else if (this.x <= rect.x && rect.x <= this.x + this.getWidth() && rect.y <= this.y && this.y <= rect.y + rect.getHeight())
        {
            result.x = rect.x;
            result.y = this.y;
        }
        else if (!(this.y <= rect.y) || !(rect.y <= this.y + this.getHeight()) || !(rect.x <= this.x) || !(this.x <= rect.x + rect.getWidth()))
        {
            return null;
        }
        else
        {
            result.x = this.x;
            result.y = rect.y;
        }

        // The remaining steps pick the overlap's bottom-right the same way; e.g. this=(0,0,10,10)
        // and rect=(5,5,10,10) give top-left (5,5), and since (10,10) lies in rect the result is
        // (5,5,5,5).
        if (rect.containsPoint(this.x + this.getWidth(), this.y + this.getHeight()))
        {
            result.setWidth(this.x + this.getWidth() - result.x);
            result.setHeight(this.y + this.getHeight() - result.y);
            // Rectangles that only touch give a zero size, which is raised to 1; e.g. (0,0,10,10)
            // and (10,0,10,10) give (10,0,1,10).
            result.setWidth(result.getWidth() > 0 ? result.getWidth() : 1);
            result.setHeight(result.getHeight() > 0 ? result.getHeight() : 1);
            return result;
        }
        if (this.containsPoint(rect.x + rect.getWidth(), rect.y + rect.getHeight()))
        {
            result.setWidth(rect.x + rect.getWidth() - result.x);
            result.setHeight(rect.y + rect.getHeight() - result.y);
            result.setWidth(result.getWidth() > 0 ? result.getWidth() : 1);
            result.setHeight(result.getHeight() > 0 ? result.getHeight() : 1);
            return result;
        }
        if (this.x <= rect.x + rect.getWidth() && rect.x + rect.getWidth() <= this.x + this.getWidth() && rect.y <= this.y + this.getHeight() && this.y + this.getHeight() <= rect.y + rect.getHeight())
        {
            result.setWidth(rect.x + rect.getWidth() - result.x);
            result.setHeight(this.y + this.getHeight() - result.y);
            result.setWidth(result.getWidth() > 0 ? result.getWidth() : 1);
            result.setHeight(result.getHeight() > 0 ? result.getHeight() : 1);
            return result;
        }
        if (this.y <= rect.y + rect.getHeight() && rect.y + rect.getHeight() <= this.y + this.getHeight() && rect.x <= this.x + this.getWidth() && this.x + this.getWidth() <= rect.x + rect.getWidth())
        {
            result.setWidth(this.x + this.getWidth() - result.x);
            result.setHeight(rect.y + rect.getHeight() - result.y);
            result.setWidth(result.getWidth() > 0 ? result.getWidth() : 1);
            result.setHeight(result.getHeight() > 0 ? result.getHeight() : 1);
            return result;
        }

        // Reached when no bottom-right case matches, after result's x and y have already been set.
        return null;
    }

    public final void setBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.setWidth(width);
        this.setHeight(height);
    }

    public final void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public final void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public String toString() {
        return "x=" + this.x + ", y=" + this.y + ", width=" + this.getWidth() + ", height=" + this.getHeight();
    }

    public RectF() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.setWidth(0.0f);
        this.setHeight(0.0f);
    }

    public RectF(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.setWidth(width);
        this.setHeight(height);
    }
}
