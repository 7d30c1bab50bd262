package yo.host.ui.weather.currentsettings;

/**
 * Kinds of rows in the weather settings lists.
 */
public enum ItemType {
    /**
     * ProviderListItem files TYPE_STATION under section "s" and every other type under "p".
     */
    TYPE_PROVIDER, TYPE_STATION, TYPE_LOADING, TYPE_ERROR, TYPE_HEADER, TYPE_ADD_CUSTOM_WEATHER_STATION
}
