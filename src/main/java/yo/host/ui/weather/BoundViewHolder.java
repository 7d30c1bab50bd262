/*
 * A holder that forwards each bind to a stored three-argument function, boxing the position and
 * passing the item and stored view; create supplies one view as both arguments.
 */
package yo.host.ui.weather;

import android.view.View;

import kotlin.jvm.functions.Function3;

import yo.host.ui.weather.currentsettings.ProviderItem;

public final class BoundViewHolder extends BindableViewHolder {
    final Function3 onBind;
    final View view;

    BoundViewHolder(Function3 onBind, View view, View itemView) {
        super(itemView);
        this.onBind = onBind;
        this.view = view;
    }

    @Override
    public void bind(int position, ProviderItem providerItem) {
        this.onBind.invoke(Integer.valueOf(position), providerItem, this.view);
    }
}
