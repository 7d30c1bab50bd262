/*
 * Resolves a color resource through the bar's context and tints both of the bar's drawables with
 * that color.
 */
package k.a.o.progress;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

/**
 * Extension function that changes the color of the ProgressBar's indeterminate and progress drawables
 */
public final class ProgressBarKt {
    public static final void changeProgressColor(ProgressBar progressBar, int colorId) {
        int color = ContextCompat.getColor(progressBar.getContext(), colorId);
        // SRC_IN keeps each drawable's alpha shape and replaces its colors with the solid color;
        // the same filter object is used for both drawables.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.getIndeterminateDrawable().setColorFilter(colorFilter);
        progressBar.getProgressDrawable().setColorFilter(colorFilter);
    }
}
