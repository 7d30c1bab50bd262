package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.geo.EarthPosition;

/**
 * A location: its name, place, and its own weather provider per stream and station, if any.
 */
public class LocationInfo {
    private final String id;
    private final String name;
    private final EarthPosition earthPosition;
    private final Map<String, String> providerIds = new HashMap<>();
    private StationInfo stationInfo;
    /**
     * Hours from GMT, fractions allowed, e.g. 5.5; 0 when never set.
     */
    private float timeZone;
    private String countryCode;
    private String landscapeId;

    /**
     * earthPosition may be null. getLatitude and getLongitude must not be called then.
     */
    public LocationInfo(String id, String name, EarthPosition earthPosition) {
        this.id = id;
        this.name = name;
        this.earthPosition = earthPosition;
    }

    public LocationInfo(String id, String name) {
        this(id, name, null);
    }

    /** A place by its coordinates in degrees, time zone in hours from GMT and country code. */
    public LocationInfo(String id, double latitude, double longitude, float timeZone, String countryCode) {
        // The id doubles as the name, e.g. the coordinate ids that GeoLocationTask makes.
        this(id, id, new EarthPosition(latitude, longitude));
        this.timeZone = timeZone;
        this.countryCode = countryCode;
    }

    /** A named place by its coordinates, time zone and country code. */
    public LocationInfo(String id, String name, double latitude, double longitude, float timeZone, String countryCode) {
        this(id, name, new EarthPosition(latitude, longitude));
        this.timeZone = timeZone;
        this.countryCode = countryCode;
    }

    public String getId() {
        return id;
    }

    /**
     * The key LocationInfoCache files this location under; here it equals the id.
     */
    public String getCanonicalId() {
        return id;
    }

    public String formatTitle() {
        return name;
    }

    public String getName() {
        return name;
    }

    public EarthPosition getEarthPosition() {
        return earthPosition;
    }

    public double getLatitude() {
        return earthPosition.getLatitude();
    }

    public double getLongitude() {
        return earthPosition.getLongitude();
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /** The location's own providers by stream. */
    public Map<String, String> getProviderIds() {
        // Returns the live map, so changes made through it change this location.
        return providerIds;
    }

    /** This location's own provider for the stream, null when it uses the global one. */
    public String getProviderId(String stream) {
        return providerIds.get(stream);
    }

    public void setProviderId(String stream, String id) {
        providerIds.put(stream, id);
    }

    public StationInfo getStationInfo() {
        return stationInfo;
    }

    public void setStationInfo(StationInfo stationInfo) {
        this.stationInfo = stationInfo;
    }

    /**
     * Null when the location has no station.
     */
    public String getStationId() {
        return stationInfo != null ? stationInfo.getId() : null;
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    public void setLandscapeId(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    /** Stores the location in the registry of locations, kept across starts. */
    public void save() {
        // The save also puts the location into the in-memory cache.
        LocationInfoCache.save(this);
    }
}
