package yo.host.model.options;

/**
 * Premium options that apply whatever the purchase state.
 */
public final class PremiumOptions {
    private PremiumOptions() {
    }

    /** Whether every premium landscape is unlocked for everyone (no such offer in this build). */
    public static boolean isAllUnlocked() {
        // Always false, so this option unlocks nothing.
        return false;
    }
}
