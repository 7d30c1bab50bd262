/*
 * Parses a view's parallax settings from JSON: quality, focus, radius factor and rotation speed,
 * each with a default when its key is missing.
 */
package yo.lib.gl.stage.landscape;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.atlas.PointF;

public final class ParallaxInfo {
  private float speedRps;

  private static final float FOCUS = 0;
  private static final int QUALITY = 1;

  private int quality = QUALITY;
  private float focus = FOCUS;
  private PointF radiusFactor;

  public final float getFocus() {
    return this.focus;
  }

  public final int getQuality() {
    return this.quality;
  }

  public final PointF getRadiusFactor() {
    return this.radiusFactor;
  }

  public final float getSpeedRps() {
    return this.speedRps;
  }

  public final void readJson(JsonElement json) {
    this.quality = JsonUtil.getInt(json, "quality", QUALITY);
    this.focus = JsonUtil.getFloat(json, "focus", FOCUS);
    // Cleared first, so a missing radiusFactor leaves null instead of a value from an earlier
    // read.
    this.radiusFactor = null;
    JsonElement radiusFactorJson = JsonUtil.findElement(json, "radiusFactor");
    // The object form needs both x and y, or it throws NumberFormatException with the whole node
    // in the message. A plain number applies to both axes, so 0.5 gives (0.5, 0.5).
    if (radiusFactorJson != null && radiusFactorJson instanceof JsonObject) {
      float x = JsonUtil.findFloat(radiusFactorJson, "x");
      if (Float.isNaN(x)) {
        throw new NumberFormatException("x is unexpected, json..." + JsonUtil.toJsonString(json));
      }
      float y = JsonUtil.findFloat(radiusFactorJson, "y");
      if (Float.isNaN(y)) {
        throw new NumberFormatException("y is unexpected, json..." + JsonUtil.toJsonString(json));
      }
      this.radiusFactor = new PointF(x, y);
    }
    else {
      float f = JsonUtil.getFloat(json, "radiusFactor", Float.NaN);
      if (!Float.isNaN(f)) {
        this.radiusFactor = new PointF(f, f);
      }
    }
    // SPEED_RPS is not final, so the default is whatever it holds when readJson runs.
    this.speedRps = JsonUtil.getFloat(json, "speedRps", SPEED_RPS);
  }

  public static float SPEED_RPS = 0.25f;

}
