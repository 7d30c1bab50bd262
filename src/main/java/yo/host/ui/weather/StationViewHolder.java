/*
 * Binds a WeatherStation row on top of SummaryViewHolder's binding. It sets the radio from the
 * station's selection and shows the lock for premium stations. It also installs click handlers
 * that report the layout position through callbacks set beforehand with the two setters.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import yo.app.R;
import yo.host.ui.weather.currentsettings.ProviderItem;
import yo.host.ui.weather.currentsettings.WeatherStation;

/**
 * Weather station row: radio, name and code, a lock on premium stations; a tap reports the
 * position, a long tap asks to remove the station.
 */
public final class StationViewHolder extends SummaryViewHolder {
    private Function1<? super Integer, Unit> onStationClick;
    private Function1<? super Integer, Unit> onRemoveClick;

    public StationViewHolder(View itemView) {
        super(itemView);
    }

    public void setOnStationClick(Function1<? super Integer, Unit> listener) {
        onStationClick = listener;
    }

    public void setOnRemoveClick(Function1<? super Integer, Unit> listener) {
        onRemoveClick = listener;
    }

    @Override
    public void bind(int position, ProviderItem item) {
        super.bind(position, item);
        // Binding any ProviderItem that is not a WeatherStation throws ClassCastException.
        WeatherStation station = (WeatherStation) item;
        RadioButton radio = itemView.findViewById(R.id.radio);
        radio.setChecked(station.isSelected());
        lib.android.ui.view.util.ViewUtil.setVisible(itemView.findViewById(R.id.lock), station.isPremium());
        // One listener serves both the radio and the row. The position is read at click time, not
        // bind time, so a moved row reports where it is now.
        View.OnClickListener click = v -> {
            if (getLayoutPosition() != RecyclerView.NO_POSITION && onStationClick != null) onStationClick.invoke(getLayoutPosition());
        };
        radio.setOnClickListener(click);
        itemView.setOnClickListener(click);
        itemView.setOnLongClickListener(v -> {
            // Returning false when there is no position or no handler leaves the long press
            // unconsumed.
            if (getLayoutPosition() == RecyclerView.NO_POSITION || onRemoveClick == null) return false;
            onRemoveClick.invoke(getLayoutPosition());
            return true;
        });
    }
}
