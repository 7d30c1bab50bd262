/*
 * A list row for one weather provider, built on the parent's summary binding. It shows a progress
 * view until the item has ProviderInfo, then the temperature text and weather icon. A radio button
 * reflects the item's selected flag. Both the radio button and the whole row report clicks through
 * the optional onItemClick function, using the holder's layout position at click time. Listeners
 * and views are set again on every bind, so a recycled holder carries nothing over from its
 * previous item.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lib.android.ui.view.util.ViewUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import rs.lib.mp.Log;

import yo.app.R;
import yo.host.ui.weather.currentsettings.ProviderInfo;
import yo.host.ui.weather.currentsettings.ProviderListItem;

public final class ProviderItemViewHolder extends SummaryViewHolder {
    private Function1<? super Integer, Unit> onItemClick;

    public ProviderItemViewHolder(View view) {
        super(view);
    }

    /**
     * Each finder looks its view up again with findViewById on every call; nothing is cached.
     */
    private final View findProgressView() {
        View view = this.itemView.findViewById(R.id.progress);
        return view;
    }

    private final RadioButton findRadioButton() {
        View view = this.itemView.findViewById(R.id.radio);
        return (RadioButton) view;
    }

    private final TextView findTemperatureView() {
        View view = this.itemView.findViewById(R.id.temperature);
        return (TextView) view;
    }

    private final ImageView findIconView() {
        View view = this.itemView.findViewById(R.id.weather_icon);
        return (ImageView) view;
    }

    @Override
    public void bindSummary(int position, final ProviderListItem providerListItem) {
        super.bindSummary(position, providerListItem);
        ProviderInfo providerInfo = providerListItem.getProviderInfo();
        boolean hasInfo = providerInfo != null;
        // Progress shows only while info is missing; temperature and icon show only once it
        // exists.
        ViewUtil.setVisible(findProgressView(), !hasInfo);
        ViewUtil.setVisible(findTemperatureView(), hasInfo);
        ViewUtil.setVisible(findIconView(), hasInfo);
        if (providerInfo != null) {
            String title = providerInfo.title;
            // A null or blank title hides the temperature view even when info exists.
            boolean hasText = !(title == null || StringsKt.isBlank(title));
            ViewUtil.setVisible(findTemperatureView(), hasText);
            TextView temperatureView = findTemperatureView();
            String text = providerInfo.title;
            // A null title is set as an empty string, so text from a recycled row is cleared.
            if (text == null) {
                text = "";
            }
            temperatureView.setText(text);
            findIconView().setImageResource(providerInfo.iconRes);
        }
        // The click reports getLayoutPosition at click time, not the position passed to this bind.
        findRadioButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // NO_POSITION means the holder is detached from layout; the click is logged with its
                // item and dropped rather than reporting an invalid index.
                if (ProviderItemViewHolder.this.getLayoutPosition() == RecyclerView.NO_POSITION) {
                    Log.Logger logger = Log.logger;
                    logger.setProperty("providerListItem", providerListItem.toString());
                    logger.error(new RuntimeException("Invalid position index"));
                    return;
                }
                Function1<Integer, Unit> onItemClick = ProviderItemViewHolder.this.getOnItemClick();
                if (onItemClick != null) {
                    Unit result = onItemClick.invoke(Integer.valueOf(ProviderItemViewHolder.this.getLayoutPosition()));
                }
            }
        });
        // setChecked does not trigger the click listener just set, so binding the state reports
        // nothing.
        findRadioButton().setChecked(providerListItem.isSelected());
        // The whole row reports the same layout position as the radio button.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Function1<Integer, Unit> onItemClick = ProviderItemViewHolder.this.getOnItemClick();
                if (onItemClick != null) {
                    Unit result = onItemClick.invoke(Integer.valueOf(ProviderItemViewHolder.this.getLayoutPosition()));
                }
            }
        });
    }

    /**
     * Returns null until setOnItemClick is called; clicks are ignored while it is null.
     */
    public final Function1<Integer, Unit> getOnItemClick() {
        return (Function1<Integer, Unit>) this.onItemClick;
    }

    public final void setOnItemClick(Function1<? super Integer, Unit> onItemClick) {
        this.onItemClick = onItemClick;
    }
}
