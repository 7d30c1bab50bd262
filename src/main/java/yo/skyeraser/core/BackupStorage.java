package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The editor's saved bitmaps (files/backup/&lt;key&gt;.png), kept so an edit can be restored after a restart.
 */
public class BackupStorage {
    private static BackupStorage instance;
    private final File dir;

    private BackupStorage(Context context) {
        dir = new File(context.getFilesDir(), "backup");
    }

    /**
     * Synchronized, so concurrent first calls create a single instance. The first caller's context
     * fixes the directory.
     */
    public static synchronized BackupStorage getInstance(Context context) {
        if (instance == null) instance = new BackupStorage(context);
        return instance;
    }

    /** The saved bitmap, or null when there is none. */
    public Bitmap loadBitmap(String key) {
        File file = new File(dir, key + ".png");
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Saves the bitmap under the key, in place of an earlier one. */
    public void saveBitmap(String key, Bitmap bitmap) throws IOException {
        // Creates the directory on first use. If that fails, opening the stream throws.
        dir.mkdirs();
        // Closes the file even when compress throws.
        try (FileOutputStream out = new FileOutputStream(new File(dir, key + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
