package yo.host.model;

/**
 * How this copy of the program was built and distributed.
 */
public final class AppConfig {
    /** The store the program comes from. */
    public static AppSettings.Store store = AppSettings.Store.GOOGLE;

    /**
     * Never instantiated; the store is a static setting.
     */
    private AppConfig() {
    }
}
