/*
 * A provider or station row with an id, a title, an optional summary and a weather preview filled
 * in later. The section id comes from the type, so only station rows fall in "s".
 */
package yo.host.ui.weather.currentsettings;

/**
 * A selectable provider row: id ("" = default), title, summary and its weather preview.
 */
public class ProviderListItem extends ProviderItem {
    private final String id;
    private final CharSequence title;
    private CharSequence summary;
    /**
     * Null until a download result is set, for example by ProviderListController once this row's
     * task finishes.
     */
    private ProviderInfo providerInfo;

    public ProviderListItem(ItemType type, String id, CharSequence title) {
        // Any type but TYPE_STATION lands in section "p", so a TYPE_PROVIDER row gets "p".
        super(type, type == ItemType.TYPE_STATION ? "s" : "p", title);
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public void setProviderInfo(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id=" + id + ", title=" + title + ", selected=" + isSelected() + ")";
    }
}
