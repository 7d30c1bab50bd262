package yo.lib.mp.model.location;

import java.util.Locale;

import platform.android.weather.data.provider.WeatherProviders;

/**
 * A location id as the location manager sees it: "#home" stands for the home location.
 */
public class LocationInfo {
    public static final String HOME_ID = "#home";
    /** Id of the home location. */
    public static String homeId;

    private final String id;

    public LocationInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String resolveId(String locationId) {
        return HOME_ID.equals(locationId) ? homeId : locationId;
    }

    /** The location's own provider for the stream, else the global choice or default. */
    public String resolveProviderId(String locationId, String stream) {
        Location2 location = Location2Collection.get(resolveId(locationId));
        String providerId = location != null ? location.getProviderId(stream) : null;
        return providerId != null ? providerId : WeatherProviders.resolveProviderId(stream);
    }

    public static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.4f", value);
    }
}
