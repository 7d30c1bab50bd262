/*
 * Landscape with only sky: it builds its own LandscapeInfo under ID, with a manifest named "Sky",
 * instead of loading one.
 */
package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.YoStage;

/**
 * Represents just sky with no land and water.
 */
public final class SkyLandscape extends Landscape {
  public SkyLandscape(YoStage yostage) {
    super();
    LandscapeInfo landscapeInfo = new LandscapeInfo(ID);
    LandscapeManifest manifest = new LandscapeManifest();
    manifest.setName(NAME);
    landscapeInfo.setManifest(manifest);

    name = "SkyLandscape";
    init(yostage, landscapeInfo);

    this.info = landscapeInfo;
  }

  @Override
  protected void doInit() {
    // The view is a SkyLandscapeView, which is given this landscape as its owner.
    setView(new SkyLandscapeView(this));
  }

  @Override
  public String toString() {
    return "SkyLandscape";
  }

  private static final String NAME = "Sky";
  public static final String ID = "com.yowindow.sky";

}
