package yo.host.model;

/**
 * App-wide switches.
 */
public final class AppSettings {
    /** The stores the program is published in. */
    public enum Store { GOOGLE, HUAWEI }

    /** Whether premium weather stations are marked as such on the stations map. */
    public static boolean showPremiumStations = true;

    /**
     * Never instantiated; every switch here is static.
     */
    private AppSettings() {
    }
}
