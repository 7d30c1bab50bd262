/*
 * Describes one landscape view as read from manifest JSON: photo credits, entrance mode, rotation,
 * horizon and sky levels, blur settings, size, and optional depth, parallax and water sections.
 * readJson fills every field, clamping the blur values and normalising the horizon level, while
 * writeJson saves only part of them back. The owning LandscapeManifest supplies the format version
 * used by isOutlineBlurRequired, and the default view whose water an empty water object reuses.
 * Many accessors are synchronized on the instance.
 */
package yo.lib.gl.stage.landscape;

import java.util.Map;

import rs.lib.AppLog;
import common.app.util.Assert;

import kotlin.ranges.RangesKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.Range;
import rs.lib.mp.json.JsonUtil;

public final class LandscapeViewManifest {

  public LandscapeViewManifest(LandscapeManifest manifest) {
    this.manifest = manifest;
  }

  private String id;

  private String photoAuthor;
  private String photoUrl;
  private int entranceMode;
  private String photoSource;
  private String description;
  private WaterManifest water;
  private DepthInfo depthInfo;
  private ParallaxInfo parallaxInfo;
  /**
   * Owning manifest, consulted for the format version and the default view.
   */
  private final LandscapeManifest manifest;


  private int rotation;
  /**
   * -1 marks the width, height, horizon level and HUD conflict level as not given.
   */
  private int height = -1;

  private int horizonLevel = -1;

  /**
   * NaN, the default, means no blur radius was specified; isOutlineBlurRequired depends on this.
   */
  private float blurRadius = DEFAULT_BLUR_RADIUS;

  private float blurScale = 1.0f;

  private boolean wantSky = true;

  private int width = -1;

  private int hudConflictLevel = -1;

  private Range skyLevelRange;

  private boolean isOutlineBlurRequired;

  public synchronized float getBlurRadius() {
    return this.blurRadius;
  }

  public synchronized float getBlurScale() {
    return this.blurScale;
  }

  public final DepthInfo getDepthInfo() {
    return this.depthInfo;
  }

  public final String getDescription() {
    return this.description;
  }

  public final int getEntranceMode() {
    return this.entranceMode;
  }

  public synchronized int getHeight() {
    return this.height;
  }

  public synchronized int getHorizonLevel() {
    return this.horizonLevel;
  }

  public synchronized int getHudConflictLevel() {
    return this.hudConflictLevel;
  }

  public final String getId() {
    return this.id;
  }

  public final ParallaxInfo getParallaxInfo() {
    return this.parallaxInfo;
  }

  public final String getPhotoAuthor() {
    return this.photoAuthor;
  }

  public final String getPhotoSource() {
    return this.photoSource;
  }

  public final String getPhotoUrl() {
    return this.photoUrl;
  }

  public final int getRotation() {
    return this.rotation;
  }

  public synchronized Range getSkyLevelRange() {
    return this.skyLevelRange;
  }

  public final WaterManifest getWater() {
    return this.water;
  }

  public synchronized int getWidth() {
    return this.width;
  }

  public synchronized boolean isHorizonLevelSet() {
    return this.horizonLevel >= 0;
  }

  public final boolean isOutlineBlurRequired() {
    // Only a NaN blur radius can require outline blur: files with a format version below 2 always
    // do, and newer ones follow the stored outlineBlurRequired flag. A set radius such as 0.3
    // returns false whatever the flag says.
    return !Float.isNaN(this.blurRadius) ? false : (this.manifest.getFormatVersion() < 2) ? true : this.isOutlineBlurRequired;
  }

  public synchronized void readJson(JsonObject node) {
    String str = JsonUtil.findString(node, "description");
    this.description = (str == null) ? "" : str;
    str = JsonUtil.findString(node, "photoSource");
    this.photoSource = (str == null) ? "" : str;

    this.photoAuthor = JsonUtil.getString(node, "photoAuthor", "");

    this.photoUrl = JsonUtil.getString(node, "photoUrl", "");

    str = JsonUtil.getString(node, "entrance", null);
    this.entranceMode = entranceModeFromString(str);

    this.isOutlineBlurRequired = JsonUtil.getBoolean(node, "outlineBlurRequired", false);
    this.rotation = JsonUtil.getInt(node, "rotation", 0);

    // Reset first, so an absent key restores the default true even if this instance was read
    // before.
    this.wantSky = true;
    if (JsonUtil.hasKey(node, "wantSky")) {
      this.wantSky = JsonUtil.getBoolean(node, "wantSky", true);
    }

    // A missing key gives -1, the unset level, which setHorizonLevel accepts.
    setHorizonLevel(JsonUtil.getInt(node, "horizonLevel", -1));
    // Clamped into [0,1] before the setter, whose range check would otherwise throw: 1.5 becomes 1
    // and -0.2 becomes 0. NaN passes both clamps and the setter's comparisons unchanged, so a
    // missing key keeps the unspecified radius.
    setBlurRadius(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(JsonUtil.getFloat(node, "blurRadius", Float.NaN), 0f), 1f));
    setBlurScale(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(JsonUtil.getFloat(node, "blurScale", 1f), 0f), 1f));
    this.hudConflictLevel = JsonUtil.getInt(node, "hudConflictLevel", -1);

    this.width = JsonUtil.getInt(node, "width", -1);
    this.height = JsonUtil.getInt(node, "height", -1);

    // Sky range, depth, parallax and water are rebuilt from this node on each read, and become
    // null when their key is absent.
    this.skyLevelRange = parseRange(JsonUtil.findObject(node, "skyLevelRange"));
    this.depthInfo = readDepthMapJson(node);
    this.parallaxInfo = readParallaxMapJson(node);
    this.water = readWaterJson(node);
  }

  public final void resetHorizonLevel() {
    setHorizonLevel(-1);
  }

  /**
   * Folds the result back by one full turn: 350 plus 20 gives 10, and 10 minus 30 gives 340. A
   * result of exactly 360 is kept.
   */
  public final void rotate(int delta) {
    this.rotation += delta;
    if (this.rotation > 360) {
      this.rotation -= 360;
    }
    else if (this.rotation < 0) {
      this.rotation += 360;
    }
  }

  public synchronized void setBlurRadius(float value) {
    // NaN fails both comparisons and is accepted, which is how the unspecified radius is stored.
    if ((value < 0) || (value > 1)) {
      throw new Error("Invalid value " + value);
    }
    this.blurRadius = value;
  }

  public synchronized void setBlurScale(float value) {
    if ((value < 0) || (value > 1)) {
      throw new Error("Invalid value " + value);
    }
    this.blurScale = value;
  }

  public synchronized void setDescription(String value) {
    this.description = value;
  }

  public synchronized void setHeight(int value) {
    this.height = value;
  }

  /**
   * -1 means unset. A value below -1 fails Assert.check and, if execution continues past it, is
   * logged and stored as 0.
   */
  public synchronized void setHorizonLevel(int value) {
    Assert.check(value >= -1, "Invalid level value " + value);
    this.horizonLevel = value;
    if ((value < 0) && (value != -1)) {
      AppLog.error(new IllegalArgumentException("Invalid horizon level " + value));
      this.horizonLevel = 0;
    }
  }

  public final void setId(String value) {
    this.id = value;
  }

  public final void setOutlineBlurRequired(boolean value) {
    this.isOutlineBlurRequired = value;
  }

  public final void setPhotoAuthor(String value) {
    this.photoAuthor = value;
  }

  public synchronized void setPhotoSource(String value) {
    this.photoSource = value;
  }

  public final void setPhotoUrl(String value) {
    this.photoUrl = value;
  }

  public final void setRotation(int value) {
    this.rotation = value;
  }

  public synchronized void setWantSky(boolean value) {
    this.wantSky = value;
  }

  public synchronized void setWidth(int value) {
    this.width = value;
  }

  public synchronized boolean wantSky() {
    return this.wantSky;
  }

  public synchronized void writeJson(Map<String, JsonElement> map) {
    JsonUtil.setString(map, "photoAuthor", this.photoAuthor);
    JsonUtil.setString(map, "photoUrl", this.photoUrl);
    JsonUtil.setString(map, "photoSource", this.photoSource);
    JsonUtil.setString(map, "description", this.description);
    // Delayed mode is written as null, which matches the reader, since it maps a missing entrance
    // to delayed.
    JsonUtil.setString(map, "entrance", entranceModeToString(this.entranceMode));
    // Writes the derived value, so an older-format view with a NaN blur radius saves true.
    JsonUtil.setBoolean(map, "outlineBlurRequired", isOutlineBlurRequired(), false);
    JsonUtil.setInt(map, "rotation", this.rotation);
    JsonUtil.setBoolean(map, "wantSky", this.wantSky, true);
    // The unset level -1 is left out, and reading back then restores -1 through the default.
    if (this.horizonLevel != -1) {
      JsonUtil.setInt(map, "horizonLevel", this.horizonLevel);
    }
    JsonUtil.setFloat(map, "blurRadius", this.blurRadius);
    JsonUtil.setFloat(map, "blurScale", this.blurScale);
  }

  /**
   * Any other string throws IllegalArgumentException, which propagates out of readJson.
   */
  private int entranceModeFromString(String mode) {
    if (mode == null) return ENTRANCE_DELAYED;
    else if ("instant".equals(mode)) {
      return ENTRANCE_INSTANT;
    }
    else if ("delayed".equals(mode)) {
      return ENTRANCE_DELAYED;
    }
    else {
      throw new IllegalArgumentException("unexpected mode=" + mode);
    }
  }

  private String entranceModeToString(int mode) {
    switch (this.entranceMode) {
      case ENTRANCE_DELAYED:
        return null;
      case ENTRANCE_INSTANT:
        return "instant";
      default:
        throw new IllegalArgumentException("unexpected mode=" + mode);
    }
  }

  private synchronized Range parseRange(JsonObject node) {
    if (node == null) {
      return null;
    }
    float min = JsonUtil.findFloat(node, "min");
    float max = JsonUtil.findFloat(node, "max");
    // x != x is true only for NaN, so a NaN min or max gives no range.
    return (min != min) || (max != max) ? null : new Range(min, max);
  }

  private DepthInfo readDepthMapJson(JsonObject node) {
    JsonElement depthMapJson = JsonUtil.findElement(node, "depthMap");
    if (depthMapJson == null) {
      return null;
    }
    DepthInfo result = new DepthInfo();
    result.readJson(depthMapJson);
    return result;
  }

  private ParallaxInfo readParallaxMapJson(JsonObject node) {
    JsonElement json = JsonUtil.findElement(node, "parallaxMap");
    if (json == null) {
      return null;
    }
    ParallaxInfo result = new ParallaxInfo();
    result.readJson(json);
    return result;
  }

  private WaterManifest readWaterJson(JsonElement node) {
    JsonObject json = JsonUtil.findObject(node, "water");
    if (json == null) {
      return null;
    }
    // An empty water object {} reuses the default view's WaterManifest instance, so the two views
    // share one object.
    if (json.isEmpty()) {
      return this.manifest.getDefaultView().water;
    }
    WaterManifest result = new WaterManifest();
    result.readJson(json);
    return result;
  }

  /**
   * Entrance mode codes; these two are the ones the string conversions map.
   */
  public static final int ENTRANCE_DELAYED = 0;
  public static final int ENTRANCE_INSTANT = 1;
  public static final float DEFAULT_BLUR_RADIUS = Float.NaN;

}
