package yo.host.ui.weather.currentsettings;

/**
 * Weather preview of a provider or station: temperature text and icon drawable.
 */
public class ProviderInfo {
    /**
     * The accessors are aliases: temperature is title, and icon id is iconRes.
     */
    public String title;
    public int iconRes;

    public String getTemperature() {
        return title;
    }

    public void setTemperature(String temperature) {
        title = temperature;
    }

    public int getIconId() {
        return iconRes;
    }

    public void setIconId(int iconId) {
        iconRes = iconId;
    }
}
