package common.build;

/**
 * Switches fixed when the program is built.
 */
public final class BuildFlags {
    /** Whether this build leaves out ad banners. */
    public static final boolean adsDisabled = false;

    /**
     * Private constructor: the class only holds constants.
     */
    private BuildFlags() {
    }
}
