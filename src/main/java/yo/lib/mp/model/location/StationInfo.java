/*
 * Immutable description of a weather station, fixed at construction: id, name and privacy flag;
 * LocationInfoCache stores these three in a location's "station" record.
 */
package yo.lib.mp.model.location;

/**
 * The weather station a location takes its current weather from.
 */
public class StationInfo {
    private final String id;
    private final String name;
    private final boolean isPrivate;

    public StationInfo(String id, String name, boolean isPrivate) {
        this.id = id;
        this.name = name;
        this.isPrivate = isPrivate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
}
