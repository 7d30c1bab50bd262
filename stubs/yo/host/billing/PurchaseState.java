package yo.host.billing;

import rs.lib.mp.event.EventSignal;

/**
 * Stand-in for the billing service (it can't be had here): whether the full version is unlocked
 * (premium weather stations and landscapes need it). It answers unpaid; only a test's own
 * setUnlocked call unlocks.
 */
public class PurchaseState {
    public static final PurchaseState INSTANCE = new PurchaseState();

    /** Fired when the unlocked state changes. */
    public final EventSignal<Object> onChange = new EventSignal<>();

    private boolean unlocked;

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isUnlimited() {
        return unlocked;
    }

    /** Whether ad banners may be shown at all (the stand-in has no ad consent to wait for). */
    public boolean canShowAds() {
        return true;
    }

    /** Whether the user has paid to remove ads. */
    public boolean isAdFree() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        if (this.unlocked == unlocked) return;
        this.unlocked = unlocked;
        onChange.dispatch(null);
    }

    /** Asks to buy the full version; with no billing service, nothing is paid: answers the state as it is. */
    public boolean purchase() {
        return unlocked;
    }
}
