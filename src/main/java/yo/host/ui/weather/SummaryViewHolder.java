/*
 * Binds a title and an optional summary into a list row, looking up both text views by id on each
 * call. The generic bind entry point accepts only a ProviderListItem and passes it on to
 * bindSummary, which subclasses can also call directly with a typed item.
 */
package yo.host.ui.weather;

import android.view.View;
import android.widget.TextView;

import lib.android.ui.view.util.ViewUtil;

import yo.app.R;
import yo.host.ui.weather.currentsettings.ProviderListItem;

public class SummaryViewHolder extends BindableViewHolder {

    @Override
    public void bind(int position, yo.host.ui.weather.currentsettings.ProviderItem item) {
        boolean isListItem = item instanceof ProviderListItem;
        // Any other item type reaching this holder fails here with IllegalStateException.
        if (!isListItem) throw new IllegalStateException("Check failed.".toString());
        bindSummary(position, (ProviderListItem) item);
    }

    public void bindSummary(int position, ProviderListItem item) {
        getTitleView().setText(item.getTitle());
        CharSequence summary = item.getSummary();
        boolean hasSummary = summary != null && summary.length() > 0;
        TextView summaryView = getSummaryView();
        // A null or empty summary hides the summary view. The text is still set, with null turned
        // into an empty string, so a reused row never keeps an earlier summary.
        ViewUtil.setVisible(summaryView, hasSummary);
        summary = item.getSummary();
        summaryView.setText(summary == null ? "" : summary);
    }

    protected final TextView getSummaryView() {
        View view = this.itemView.findViewById(R.id.summary);
        return (TextView) view;
    }

    protected final TextView getTitleView() {
        View view = this.itemView.findViewById(R.id.title);
        return (TextView) view;
    }

    public SummaryViewHolder(View itemView) {
        super(itemView);
    }
}
