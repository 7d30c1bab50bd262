/*
 * Binds CheckableItem rows for a list. getView reuses or inflates the given layout, tags the view
 * with its item, fills title and summary, and hides the summary when it has no text.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import lib.android.ui.CheckableItem;
import lib.android.ui.view.util.ViewUtil;
import yo.app.R;

/**
 * List adapter for property rows (title and summary); each row carries its item as the view tag.
 */
public class PropertyListAdapter extends ArrayAdapter<CheckableItem> {
    private final int layoutRes;

    public PropertyListAdapter(Context context, int layoutRes, List<CheckableItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused as it is; only a null one is inflated, without attaching it to
        // parent.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }
        CheckableItem item = getItem(position);
        view.setTag(item);
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        TextView summary = view.findViewById(R.id.summary);
        summary.setText(item.summary);
        // A null or empty summary hides its view, so the row shows only the title.
        ViewUtil.setVisible(summary, item.summary != null && item.summary.length() > 0);
        return view;
    }
}
