/*
 * Feeds a RecyclerView with a flat list of provider items, picking a row layout and holder from
 * each item's ItemType ordinal. Clicks inside rows go back out through optional listener callbacks
 * that the screen installs. Each callback is read when the click happens, so a listener set after
 * rows exist still fires. Provider rows share a single selection: tapping one clears the
 * previously selected item and reports the new position through onSelectionChanged. Lookups and
 * refreshes match items by reference, not by equals.
 */
package yo.host.ui.weather;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.android.ui.view.util.ViewUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import yo.app.R;
import yo.host.ui.weather.currentsettings.ErrorItem;
import yo.host.ui.weather.currentsettings.HeaderItem;
import yo.host.ui.weather.currentsettings.ItemType;
import yo.host.ui.weather.currentsettings.ProviderItem;

public final class WeatherListAdapter extends RecyclerView.Adapter<BindableViewHolder> {

    /**
     * Backing list in display order. Every position handed to holders and listeners is an index
     * into it.
     */
    private List<ProviderItem> items = new ArrayList<>();
    /**
     * Called after every bind with the item just bound; null means no callback.
     */
    private Function1<? super ProviderItem, Unit> onItemBound;
    /**
     * Fired by the button on error rows.
     */
    private Function0<Unit> onAddClick;
    /**
     * Fired by the header row button with that row's HeaderItem.
     */
    private Function1<? super HeaderItem, Unit> onProviderClick;
    /**
     * Fired with the adapter position when a station row is clicked.
     */
    private Function1<? super Integer, Unit> onStationClick;
    /**
     * Fired with the bound position of a clicked link row.
     */
    private Function1<? super Integer, Unit> onLinkClick;
    /**
     * Public, so callers can also assign it directly. selectItem invokes it with the newly
     * selected position.
     */
    public Function1<? super Integer, Unit> onSelectionChanged;
    /**
     * Receives the station item itself, not its position, when its remove control is clicked.
     */
    private Function1<? super ProviderItem, Unit> onRemoveClick;

    // Names the current weather screen uses.
    public final void updateItem(ProviderItem item) {
        refreshItem(item);
    }

    public final int indexOfItem(ProviderItem item) {
        return indexOf(item);
    }

    /**
     * Forwards to setStationClickListener, so the listener receives a position rather than an
     * item.
     */
    public final void setOnItemClick(Function1<? super Integer, Unit> listener) {
        setStationClickListener(listener);
    }

    public final void setOnRemoveClick(Function1<? super ProviderItem, Unit> listener) {
        onRemoveClick = listener;
    }

    /**
     * Stores the listener fired by the button on error rows, through setAddClickListener.
     */
    public final void setOnRefreshClick(Function0<Unit> listener) {
        setAddClickListener(listener);
    }

    public final void setOnLinkClick(Function1<? super Integer, Unit> listener) {
        setLinkClickListener(listener);
    }

    /**
     * Stores the listener for the header row button, through setProviderClickListener.
     */
    public final void setOnHeaderButtonClick(Function1<? super HeaderItem, Unit> listener) {
        setProviderClickListener(listener);
    }

    /**
     * Makes the row at position the single selected item. A linear scan finds the first item
     * already flagged selected, clears it and redraws its row, then flags and redraws the target.
     * Example: four items with item 1 selected; tapping 3 notifies position 1, then 3, and passes
     * 3 to onSelectionChanged. Tapping a row that is already selected returns before any
     * notification.
     */
    private final void selectItem(int position) {
        if (items.get(position).isSelected()) {
            return; // Already selected.
        }
        int oldItemIndex = -1;
        int index = 0;
        Iterator<ProviderItem> iterator = items.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            } else if (iterator.next().isSelected()) {
                oldItemIndex = index;

                break;
            } else {
                index++;
            }
        }
        // Deselect the previously selected item.
        if (oldItemIndex != -1) {
            ProviderItem oldItem = items.get(oldItemIndex);
            oldItem.setSelected(false);
            this.notifyItemChanged(oldItemIndex);
        }
        ProviderItem item = items.get(position);
        item.setSelected(true);
        this.notifyItemChanged(position);
        if (position < 0) return;
        Function1<? super Integer, Unit> listener = this.onSelectionChanged;
        if (listener != null) {
            listener.invoke(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the enum ordinal, which onCreateViewHolder compares against each
        // ItemType to choose the layout.
        ItemType type = items.get(position).getType();
        return type.ordinal();
    }

    /**
     * Appends to the adapter's own list and redraws every row with notifyDataSetChanged rather
     * than a range insert.
     */
    public final void addItems(List<? extends ProviderItem> items) {
        (this.items).addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Compares by reference, so an equal but distinct item object gives -1.
     */
    public final int indexOf(ProviderItem station) {
        int index = 0;
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            if ((iterator.next() == station)) return index;
            else index++;
        }
        return -1;
    }

    /**
     * These casts only narrow the stored wildcard type for callers; the same function object is
     * returned, possibly null.
     */
    public final Function1<HeaderItem, Unit> getProviderClickListener() {
        return (Function1<HeaderItem, Unit>) onProviderClick;
    }

    public final Function1<Integer, Unit> getStationClickListener() {
        return (Function1<Integer, Unit>) onStationClick;
    }

    public final Function1<Integer, Unit> getLinkClickListener() {
        return (Function1<Integer, Unit>) onLinkClick;
    }

    public final Function0<Unit> getAddClickListener() {
        return onAddClick;
    }

    @Override
    public void onBindViewHolder(BindableViewHolder holder, int position) {
        // The item-bound listener runs after the holder binds, once per bind, so it fires again
        // each time a row is rebound.
        holder.bind(position, items.get(position));
        Function1<? super ProviderItem, Unit> listener = this.onItemBound;
        if (listener != null) {
            listener.invoke(items.get(position));
        }

    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BindableViewHolder holder;
        View view;
        if (viewType == ItemType.TYPE_PROVIDER.ordinal()) {
            LayoutInflater inflater = ViewUtil.getLayoutInflater(parent);
            view = inflater.inflate(R.layout.current_provider_item_layout, parent, false);
            ProviderItemViewHolder viewHolder = new ProviderItemViewHolder(view);
            // Provider rows do not call an outside click listener. A tap changes selection, and
            // the selection state lives on the items.
            Function1<Integer, Unit> selectItemCommand = position -> {
                selectItem(position);
                return Unit.INSTANCE;
            };
            viewHolder.setOnItemClick(selectItemCommand);
            holder = viewHolder;
        } else if (viewType == ItemType.TYPE_STATION.ordinal()) {
            LayoutInflater inflater = ViewUtil.getLayoutInflater(parent);
            view = inflater.inflate(R.layout.station_item_layout, parent, false);
            StationViewHolder viewHolder = new StationViewHolder(view);
            // Reads the station listener at click time, so a later setStationClickListener also
            // applies to rows that already exist.
            Function1<Integer, Unit> listener = position -> {
                Function1<Integer, Unit> stationListener = getStationClickListener();
                if (stationListener != null) {
                    stationListener.invoke(position);
                }
                return Unit.INSTANCE;
            };
            viewHolder.setOnStationClick(listener);
            // Turns the clicked position into the item before calling out. onRemoveClick is read
            // at click time and skipped when null.
            viewHolder.setOnRemoveClick(position -> {
                if (onRemoveClick != null) onRemoveClick.invoke(items.get(position));
                return Unit.INSTANCE;
            });
            holder = viewHolder;
        } else if (viewType == ItemType.TYPE_LOADING.ordinal()) {
            LayoutInflater inflater = ViewUtil.getLayoutInflater(parent);
            view = inflater.inflate(R.layout.loading_item_layout, parent, false);
            // The same inflated view serves both as the item view and as the holder's stored view.
            holder = new LoadingViewHolder(view, view);
        } else if (viewType == ItemType.TYPE_ERROR.ordinal()) {
            LayoutInflater inflater = ViewUtil.getLayoutInflater(parent);
            view = inflater.inflate(R.layout.error_item_layout, parent, false);
            // createHeaderViewHolder binds error rows: its binder requires an ErrorItem.
            holder = createHeaderViewHolder(view);
        } else if (viewType == ItemType.TYPE_HEADER.ordinal()) {
            LayoutInflater inflater = ViewUtil.getLayoutInflater(parent);
            View headerView = inflater.inflate(R.layout.header_item_with_button_layout, parent, false);
            // Padding, title style and the button are all set on every bind, because one holder
            // can be rebound to a header at a different position.
            holder = BindableViewHolder.create(headerView, (position, item, ignored) -> {
                Context context = parent.getContext();
                int doubleMargin = context.getResources().getDimensionPixelSize(R.dimen.double_content_margin);
                context = parent.getContext();
                int baseMargin = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
                // The first header gets a smaller top padding.
                int topMargin;
                // Position 0 gets the base margin on top, and every other position gets the triple
                // margin.
                if (position == 0) {
                    context = parent.getContext();
                    topMargin = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
                } else {
                    context = parent.getContext();
                    topMargin = context.getResources().getDimensionPixelSize(R.dimen.triple_content_margin);
                }

                // Relative padding: start gets the double margin, end the base margin, and bottom
                // zero. Start and end therefore swap sides in right-to-left layouts.
                ViewCompat.setPaddingRelative(headerView, doubleMargin, topMargin, baseMargin, 0);
                TextView textView = (TextView) headerView.findViewById(R.id.title);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                int textColor = ViewUtil.getColor(headerView, R.color.yobrand_text_color);
                textView.setTextColor(textColor);
                // Only a HeaderItem is accepted; any other item in a header row throws
                // IllegalStateException.
                if (item instanceof HeaderItem) {
                    CharSequence title = item.getText();
                    textView.setText(title);
                    TextView button = (TextView) headerView.findViewById(R.id.button);
                    HeaderItem headerItem = (HeaderItem) item;
                    ViewUtil.setVisible(button, headerItem.isButtonVisible());
                    CharSequence buttonText = headerItem.getButtonText();
                    // The button label is wrapped in a SpannableString and underlined over its
                    // full length. An empty label gives a zero-length span.
                    SpannableString underlined = new SpannableString(buttonText);
                    underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
                    button.setText(underlined);
                    // Each bind installs a new click listener that captures this bind's item,
                    // replacing the previous one.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // Read at click time; the listener receives the bound item.
                            Function1 providerListener = WeatherListAdapter.this.getProviderClickListener();
                            if (providerListener != null) {
                                providerListener.invoke(item);
                            }

                        }
                    });
                    // Only a visible button gets the map icon at its start, the base-margin icon
                    // padding and the default icon tint.
                    if (headerItem.isButtonVisible()) {
                        Drawable icon = ContextCompat.getDrawable(headerView.getContext(), R.drawable.ic_map_grey600_24dp);
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(button, icon, null, null, null);
                        Context viewContext = headerView.getContext();
                        button.setCompoundDrawablePadding(viewContext.getResources().getDimensionPixelSize(R.dimen.base_content_margin));
                        int color = ContextCompat.getColor(headerView.getContext(), R.color.default_icon_color);
                        ColorStateList stateList = ColorStateList.valueOf(color);
                        TextViewCompat.setCompoundDrawableTintList(button, stateList);
                    }
                    return Unit.INSTANCE;
                } else {
                    throw new IllegalStateException("Check failed.".toString());
                }
            });
        } else if (viewType == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal()) {
            LayoutInflater inflater = ViewUtil.getLayoutInflater(parent);
            view = inflater.inflate(R.layout.link_item_layout, parent, false);
            holder = createLinkViewHolder(view);
        } else {
            throw new Error("Not implemented");
        }

        return holder;
    }

    /**
     * Clears and then appends, so the adapter keeps its own list instance. The caller's list
     * elements are copied in, and later changes to that list are not seen.
     */
    public final void setItems(List<? extends ProviderItem> items) {
        this.items.clear();
        this.addItems(items);
    }

    public final void setProviderClickListener(Function1<? super HeaderItem, Unit> listener) {
        onProviderClick = listener;
    }

    public final void setStationClickListener(Function1<? super Integer, Unit> listener) {
        onStationClick = listener;
    }

    public final void setItemBoundListener(Function1<? super ProviderItem, Unit> listener) {
        onItemBound = listener;
    }

    public final void setLinkClickListener(Function1<? super Integer, Unit> listener) {
        onLinkClick = listener;
    }

    public final void setAddClickListener(Function0<Unit> listener) {
        onAddClick = listener;
    }

    /**
     * Redraws only the row holding this exact item object, found by reference. Example: if the
     * item sits at index 2, only row 2 is notified. An item not in the list is ignored.
     */
    public final void refreshItem(ProviderItem item) {
        Iterable iterable = items;
        int currentIndex = 0;
        int index = -1;
        Iterator iterator = iterable.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Object element = iterator.next();
            int i = currentIndex++;
            if (((ProviderItem) element) == item) {
                index = i;
                break;
            }
        }
        if (index == -1) return;
        this.notifyItemChanged(index);
    }

    /**
     * Builds the error row holder. Its binder throws IllegalArgumentException for anything other
     * than an ErrorItem. It shows the item's message and button text, and sends button clicks to
     * the add listener.
     */
    private final BindableViewHolder createHeaderViewHolder(View itemView) {
        Function3<Integer, ProviderItem, View, Unit> binder = (position, item, ignored) -> {
            if (!(item instanceof ErrorItem)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            Button button = (Button) itemView.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Read at click time, so it picks up whatever setAddClickListener last stored;
                    // null is skipped.
                    Function0<Unit> addListener = WeatherListAdapter.this.getAddClickListener();
                    if (addListener != null) {
                        addListener.invoke();
                    }
                }
            });
            button.setText(((ErrorItem) item).getButtonText());
            TextView message = (TextView) itemView.findViewById(R.id.message);
            message.setText(item.getText());
            return Unit.INSTANCE;
        };
        return BindableViewHolder.create(itemView, binder);
    }

    /**
     * Builds the link row holder, which underlines the item's full text as the link label.
     */
    private final BindableViewHolder createLinkViewHolder(View itemView) {
        Function3<Integer, ProviderItem, View, Unit> binder = (position, item, ignored) -> {
            TextView link = (TextView) itemView.findViewById(R.id.link);
            CharSequence text = item.getText();
            SpannableString underlined = new SpannableString(text);
            underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
            link.setText(underlined);
            // The position is captured at bind time and passed unchanged to the link listener when
            // the link is clicked.
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Function1<Integer, Unit> linkListener = WeatherListAdapter.this.getLinkClickListener();
                    if (linkListener != null) {
                        linkListener.invoke(position);
                    }
                }
            });
            return Unit.INSTANCE;
        };
        return BindableViewHolder.create(itemView, binder);
    }
}
