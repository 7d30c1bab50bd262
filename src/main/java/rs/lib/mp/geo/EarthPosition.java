/*
 * Holds a latitude and longitude pair in degrees that is set once in the constructor and only read
 * through getters afterwards.
 */
package rs.lib.mp.geo;

/**
 * A point on the Earth, in degrees.
 */
public class EarthPosition {
    private final double latitude;
    private final double longitude;

    public EarthPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
