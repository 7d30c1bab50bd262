/*
 * Holds a loading row whose bind does nothing, and keeps a second view beside the one given to the
 * superclass.
 */
package yo.host.ui.weather;

import android.view.View;

public final class LoadingViewHolder extends BindableViewHolder {

    @Override
    public void bind(int position, yo.host.ui.weather.currentsettings.ProviderItem item) {

    }

    final View view;

    LoadingViewHolder(View view, View it) {
        super(it);
        this.view = view;
    }
}
