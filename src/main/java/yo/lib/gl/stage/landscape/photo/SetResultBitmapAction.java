/*
 * Callback that doRun posts to the main thread after rendering: invoking it stores the rendered
 * bitmap in the task's resultBitmap, so that value changes only on the main thread.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SetResultBitmapAction extends Lambda implements Function0 {
    final Bitmap bitmap;
    final LoadFileLandscapeTask task;

    SetResultBitmapAction(Bitmap bitmap, LoadFileLandscapeTask task) {
        super(0);
        this.bitmap = bitmap;
        this.task = task;
    }

    @Override
    public Object invoke() {
        setResult();
        return Unit.INSTANCE;
    }

    public final void setResult() {
        this.task.getResultBitmap().setValue(this.bitmap);
    }
}
