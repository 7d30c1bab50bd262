/*
 * Holds a landscape view's scale and pan offset, and can be copied through the copy constructor or
 * assign.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.atlas.PointF;

/**
 * Represents landscape view transform data: scale and pan.
 */
public final class LandscapeTransform {
  private PointF pan = new PointF(0, 0);
  public float scale = 1f;

  public LandscapeTransform() {
  }

  public LandscapeTransform(LandscapeTransform source) {
    assign(source);
  }

  /**
   * Copies the pan coordinates into this object's own point, so later edits to the source's pan do
   * not show here; setPan, by contrast, stores the given point itself.
   */
  public final void assign(LandscapeTransform t) {
    this.pan.x = t.pan.x;
    this.pan.y = t.pan.y;
    this.scale = t.scale;
  }

  @Override
  public String toString() {
    return "scale=" + this.scale + ", pan=" + this.pan.x + ", " + this.pan.y;
  }

  public final PointF getPan() {
    return this.pan;
  }

  public final void setPan(PointF pointF) {
    this.pan = pointF;
  }
}
