package yo.skyeraser.core;

import android.content.Context;

import java.io.File;

/** Where the photo landscapes of each kind are stored (files/landscapes/&lt;storage&gt;; 1: the user's own, 4: imported files). */
public class PhotoLandscapeHelper {
    private final Context context;

    public PhotoLandscapeHelper(Context context) {
        this.context = context;
    }

    public String getStoragePath(int storage) {
        // The storage number becomes the folder name, e.g. 4 gives files/landscapes/4.
        return new File(context.getFilesDir(), "landscapes/" + storage).getPath();
    }
}
