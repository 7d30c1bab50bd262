/*
 * A station row for the station list and map: the id becomes the row id, the name becomes the
 * title, and a provider code is kept. Distance, coordinates and the premium flag are set after
 * construction. getStationInfo turns the row into the StationInfo that
 * WeatherSettingsStore.setStation saves.
 */
package yo.host.ui.weather.currentsettings;

import yo.lib.mp.model.location.StationInfo;
import yo.lib.mp.model.location.StationLocation;

/**
 * A weather station row: id, name and provider, where it stands and how far.
 */
public class WeatherStation extends ProviderListItem {
    private final String name;
    private final String provider;
    private String code;
    private int iconId;
    private float distance;
    private double latitude;
    private double longitude;
    private StationLocation location;
    private boolean premium;

    public WeatherStation(String id, String name, String provider) {
        // TYPE_STATION puts the row in section "s" through ProviderListItem.
        super(ItemType.TYPE_STATION, id, name);
        this.name = name;
        this.provider = provider;
    }

    /**
     * Returns the same value as getId(). getProvider and getProviderId likewise return the same
     * field.
     */
    public String getStationId() {
        return getId();
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public String getProviderId() {
        return provider;
    }

    /** Personal stations ("pws") are private. */
    public StationInfo getStationInfo() {
        // The private flag is true only for the exact provider "pws". A null provider gives false.
        return new StationInfo(getId(), name, "pws".equals(provider));
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setSubtitle(String subtitle) {
        // The subtitle is stored as the row's summary, so getSummary() returns it.
        setSummary(subtitle);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLocation(StationLocation location) {
        this.location = location;
    }
}
