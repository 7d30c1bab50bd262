/*
 * Keeps the state of one view of a landscape: its id, its manifest, optional water data and the
 * LandscapeInfo that owns it. The id and water come either from a manifest through setManifest or
 * from saved JSON through readJson, and writeJson saves the same two items back. The WaterInfo is
 * created the first time it is needed and then reused by both paths.
 */
package yo.lib.gl.stage.landscape;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtil;

/**
 * Per-view landscape data.
 */
public final class LandscapeViewInfo {

  private final LandscapeInfo landscapeInfo;
  private String id;
  private LandscapeViewManifest _manifest;
  private WaterInfo water;

  public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
    this.landscapeInfo = landscapeInfo;
  }

  public final String getId() {
    return this.id;
  }

  public final LandscapeInfo getLandscapeInfo() {
    return this.landscapeInfo;
  }

  /**
   * Throws Kotlin's uninitialized-property exception if setManifest has not run yet, so the
   * manifest must be set before it is read.
   */
  public final LandscapeViewManifest getManifest() {
    LandscapeViewManifest result = this._manifest;
    if (result == null) {
      Intrinsics.throwUninitializedPropertyAccessException("_manifest");
    }
    return result;
  }

  public final WaterInfo getWater() {
    return this.water;
  }

  public final void invalidate() {
    this.landscapeInfo.invalidateAll();
  }

  /**
   * The comparison is null-safe, so an unset id gives false.
   */
  public final boolean isNight() {
    String id = this.id;
    return Intrinsics.areEqual(ID_NIGHT, id);
  }

  public final void readJson(JsonObject node) {
    this.id = JsonUtil.findString(node, "id");
    JsonObject waterJson = JsonUtil.findObject(node, "water");
    if (waterJson != null) {
      WaterInfo waterInfo = this.water;
      // Created only when first needed; an existing WaterInfo is updated in place rather than
      // replaced.
      if (waterInfo == null) {
        waterInfo = this.water = new WaterInfo(this);
      }
      waterInfo.readJson(waterJson);
    }
  }

  public final void setId(String value) {
    this.id = value;
  }

  public final void setManifest(LandscapeViewManifest value) {
    this._manifest = value;
    // The view id always follows the manifest's id and overwrites any id read earlier.
    this.id = value.getId();
    WaterManifest water = value.getWater();
    if (water != null) {
      WaterInfo waterInfo = this.water;
      if (waterInfo == null) {
        waterInfo = this.water = new WaterInfo(this);
      }
      waterInfo.setManifest(water);
    }
  }

  public final void setWater(WaterInfo waterInfo) {
    this.water = waterInfo;
  }

  public final void writeJson(Map<String, JsonElement> map) {
    JsonUtil.setString(map, "id", this.id);
    WaterInfo waterInfo = this.water;
    if (waterInfo != null) {
      waterInfo.writeJson(JsonUtil.addChildMap(map, "water"));
    }
  }

  public static String ID_NIGHT = "night";
}
