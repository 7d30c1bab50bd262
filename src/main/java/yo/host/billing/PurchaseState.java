package yo.host.billing;

/**
 * Stand-in for the billing service (it can't be had here): whether the full version is unlocked
 * (premium weather stations need it). It answers unpaid; only a test's own setUnlocked call
 * unlocks.
 */
public class PurchaseState {
    public static final PurchaseState INSTANCE = new PurchaseState();

    private boolean unlocked;

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isUnlimited() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    /** Asks to buy the full version; with no billing service, nothing is paid: answers the state as it is. */
    public boolean purchase() {
        return unlocked;
    }
}
