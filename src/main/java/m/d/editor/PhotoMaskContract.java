/*
 * Contract for the host that owns the photo editing core: callers read the shared photo data and
 * the core, register a core listener, and request edits whose result arrives through
 * PhotoCallback.
 */
package m.d.editor;

import yo.skyeraser.core.PhotoCore;
import yo.skyeraser.core.PhotoData;

public interface PhotoMaskContract {
    interface PhotoCallback {
        void onPhotoData(PhotoData photoData);
    }

    void applyEdit(int mode, boolean flipped, PhotoCallback callback);

    PhotoCore getCore();

    PhotoData getPhotoData();

    void setCoreListener(PhotoCore.Listener callback);
}
