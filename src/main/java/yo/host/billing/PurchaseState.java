package yo.host.billing;

/**
 * Whether the full version is unlocked (premium weather stations need it).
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
}
