/*
 * Background loader that estimates the horizon from the photo's mask and stores the result in the
 * default view's manifest. detectHorizonLevel copies the mask's pixels and scans sampled lines in
 * a direction chosen by the view's rotation. It converts the extreme hit into a level along the
 * rotated axis and multiplies it by the photo data's scale. If nothing is found and no level was
 * set before, loadInBackground falls back to half the photo height. setPhotoData must be called
 * before the loader starts, because both methods dereference photoData.
 */
package m.d.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.loader.content.AsyncTaskLoader;

import yo.comments.log.Logger;

import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.PhotoData;

public class HorizonLevelLoader extends AsyncTaskLoader<Object> {
    private PhotoData photoData;

    public HorizonLevelLoader(Context context) {
        super(context);
    }

    private boolean detectHorizonLevel() {
        if (this.photoData.mask == null) {
            return false;
        }
        Logger.debug("HorizonLevelFromMaskLoader", "detectHorizonLevel:");
        LandscapeViewManifest landscapeManifest = this.photoData.landscapeInfo.getManifest().getDefaultView();
        int rotation = landscapeManifest.getRotation();
        Bitmap mask = this.photoData.mask;
        int width = mask.getWidth();
        int height = mask.getHeight();
        // Copies the whole mask at once, e.g. a 1000 x 800 mask needs 800000 ints, about 3.2 MB.
        int[] pixels = new int[(width * height)];
        mask.getPixels(pixels, 0, width, 0, 0, width, height);
        Point hit = new Point();
        // Rotations 0 and 180 scan every tenth column; rotations 90 and 270 scan every tenth row;
        // the unused step is never read.
        int columnStep = 10;
        int rowStep;
        // sideways rotations scan sampled rows, the others sampled columns
        if ((rotation / 90) % 2 != 0) {
            rowStep = 10;
            columnStep = 1;
        } else {
            rowStep = 0;
        }
        // each line is scanned for the first non-zero mask pixel, stopping at the best hit so far
        boolean horizonDetected = false;
        int iterations = 0;
        // Narrowing the limit means the final hit is the extreme one: rightmost for 90, topmost
        // for 180, leftmost for 270, bottommost otherwise. A line with no non-zero pixel before
        // the limit leaves the hit unchanged.
        if (rotation == 90) {
            int limit = 0;
            for (int y = 0; y < height; y += rowStep) {
                for (int x = width - 1; x > limit; x--) {
                    iterations++;
                    if (pixels[(width * y) + x] != 0) {
                        hit.y = y;
                        hit.x = x;
                        limit = x;
                        horizonDetected = true;
                        break;
                    }
                    if (hit.x != 0 && hit.x == x) {
                        break;
                    }
                }
            }
        } else if (rotation == 180) {
            int limit = height;
            for (int x = 0; x < width; x += columnStep) {
                for (int y = 0; y < limit; y++) {
                    iterations++;
                    if (pixels[(width * y) + x] != 0) {
                        hit.y = y;
                        hit.x = x;
                        limit = y;
                        horizonDetected = true;
                        break;
                    }
                    if (hit.y != 0 && hit.y == y) {
                        break;
                    }
                }
            }
        } else if (rotation == 270) {
            int limit = width;
            for (int y = 0; y < height; y += rowStep) {
                for (int x = 0; x < limit; x++) {
                    iterations++;
                    if (pixels[(width * y) + x] != 0) {
                        hit.y = y;
                        hit.x = x;
                        limit = x;
                        horizonDetected = true;
                        break;
                    }
                    if (hit.x != 0 && hit.x == x) {
                        break;
                    }
                }
            }
        } else {
            int limit = 0;
            for (int x = 0; x < width; x += columnStep) {
                for (int y = height - 1; y > limit; y--) {
                    iterations++;
                    if (pixels[(y * width) + x] != 0) {
                        hit.y = y;
                        hit.x = x;
                        limit = y;
                        horizonDetected = true;
                        break;
                    }
                    if (hit.y != 0 && hit.y == y) {
                        break;
                    }
                }
            }
        }
        Logger.debug("HorizonLevelFromMaskLoader", "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d", horizonDetected, iterations, pixels.length);
        if (!horizonDetected) {
            return false;
        }
        // Default for rotation 0: the hit row times scale, e.g. row 300 at scale 2 gives 600; the
        // branches below overwrite it for the other rotations.
        landscapeManifest.setHorizonLevel((int) (hit.y * this.photoData.scale));
        if (rotation == 90) {
            // Uses the column one past the hit, clamped to the last column, e.g. hit column 599 of
            // width 600 stays at 599 before scaling.
            landscapeManifest.setHorizonLevel((int) (Math.min(hit.x + 1, width - 1) * this.photoData.scale));
        } else if (rotation == 180) {
            // Measured from the bottom: with height 1000 and hit row 300 the level is (1000 - 299)
            // * scale, i.e. 701 at scale 1.
            landscapeManifest.setHorizonLevel((int) ((height - Math.max(0, hit.y - 1)) * this.photoData.scale));
        } else if (rotation == 270) {
            // Measured from the right: with width 600 and hit column 100 the level is (600 - 99) *
            // scale.
            landscapeManifest.setHorizonLevel((int) ((width - Math.max(0, hit.x - 1)) * this.photoData.scale));
        }
        return true;
    }

    public void setPhotoData(PhotoData photoData) {
        this.photoData = photoData;
    }

    @Override
    public Object loadInBackground() {
        boolean success = detectHorizonLevel();
        Logger.debug("HorizonLevelFromMaskLoader", "loadInBackground: detected=%b", success);
        // A failed detection keeps an existing level; only an unset level gets the fallback, e.g.
        // photo height 1201 gives 1201 / 2 = 600 in integer division, which becomes 900 at scale
        // 1.5.
        if (!success) {
            LandscapeViewManifest landscapeManifest = this.photoData.landscapeInfo.getManifest().getDefaultView();
            if (!landscapeManifest.isHorizonLevelSet()) {
                landscapeManifest.setHorizonLevel((int) ((this.photoData.photo.getHeight() / 2) * this.photoData.scale));
            }
        }
        return null;
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh scan on every start; the result is written into the manifest rather than
        // returned.
        forceLoad();
    }
}
