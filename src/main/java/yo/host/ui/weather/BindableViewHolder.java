/*
 * An abstract RecyclerView holder with a bind(position, item) step; create wraps a plain view in a
 * BoundViewHolder that forwards each bind to the given function, passing the position, item and
 * view.
 */
package yo.host.ui.weather;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import yo.host.ui.weather.currentsettings.ProviderItem;

public abstract class BindableViewHolder extends RecyclerView.ViewHolder {
    public static BindableViewHolder create(View view, Function3<? super Integer, ? super ProviderItem, ? super View, Unit> onBind) {
        return new BoundViewHolder(onBind, view, view);
    }

    public BindableViewHolder(View view) {
        super(view);
    }

    public abstract void bind(int position, ProviderItem providerItem);
}
