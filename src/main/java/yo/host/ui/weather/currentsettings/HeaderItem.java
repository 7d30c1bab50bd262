/*
 * A header row: section id and text from ProviderItem, plus a button that starts hidden with an
 * empty label until set.
 */
package yo.host.ui.weather.currentsettings;

/**
 * A section header, with an optional button (the stations "Map").
 */
public class HeaderItem extends ProviderItem {
    private boolean buttonVisible;
    private CharSequence buttonText = "";

    public HeaderItem(String text, String sectionId) {
        // The argument order is swapped here: text comes first in this constructor but last in the
        // parent's.
        super(ItemType.TYPE_HEADER, sectionId, text);
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }

    public void setButtonVisible(boolean visible) {
        buttonVisible = visible;
    }

    public CharSequence getButtonText() {
        return buttonText;
    }

    public void setButtonText(String text) {
        buttonText = text;
    }
}
