package yo.host.ui.weather.currentsettings;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A row of a weather settings list: its kind, section ("p" providers, "s" stations), text and
 * selection.
 */
public class ProviderItem {
    private final ItemType type;
    private final String sectionId;
    private final CharSequence text;
    private boolean selected;

    public ProviderItem(ItemType type, String sectionId, CharSequence text) {
        this.type = type;
        this.sectionId = sectionId;
        this.text = text;
    }

    public ProviderItem(ItemType type) {
        // No section and empty text.
        this(type, null, "");
    }

    /** Kotlin default-argument form: mask bit 2 leaves the text empty. */
    public ProviderItem(ItemType type, String sectionId, String text, int mask, DefaultConstructorMarker marker) {
        // Any mask with the 4 bit set gives "": masks 4 and 6 drop the text, while masks 0 and 2
        // keep it.
        this(type, sectionId, (mask & 4) != 0 ? "" : text);
    }

    public ItemType getType() {
        return type;
    }

    public String getSectionId() {
        return sectionId;
    }

    public CharSequence getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
