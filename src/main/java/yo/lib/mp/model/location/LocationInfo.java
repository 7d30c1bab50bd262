package yo.lib.mp.model.location;

/**
 * A place: id, coordinates in degrees, time zone in hours from GMT and country code.
 */
public class LocationInfo {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float timeZone;
    private final String countryCode;

    public LocationInfo(String id, double latitude, double longitude, float timeZone, String countryCode) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeZone = timeZone;
        this.countryCode = countryCode;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
