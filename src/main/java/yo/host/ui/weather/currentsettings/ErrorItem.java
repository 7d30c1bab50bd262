package yo.host.ui.weather.currentsettings;

/**
 * An error row: the message and a button (Retry).
 */
public class ErrorItem extends ProviderItem {
    private final CharSequence buttonText;

    public ErrorItem(String buttonText, String text) {
        // Error rows are filed under the stations section "s".
        super(ItemType.TYPE_ERROR, "s", text);
        this.buttonText = buttonText;
    }

    public CharSequence getButtonText() {
        return buttonText;
    }
}
