package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.geo.EarthPosition;

/**
 * A location: its name, place, and its own weather provider per stream and station, if any.
 */
public class Location2 {
    private final String id;
    private final String name;
    private final EarthPosition earthPosition;
    private final Map<String, String> providerIds = new HashMap<>();
    private StationInfo stationInfo;

    public Location2(String id, String name, EarthPosition earthPosition) {
        this.id = id;
        this.name = name;
        this.earthPosition = earthPosition;
    }

    public Location2(String id, String name) {
        this(id, name, null);
    }

    public String getId() {
        return id;
    }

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

    public String getStationId() {
        return stationInfo != null ? stationInfo.getId() : null;
    }
}
