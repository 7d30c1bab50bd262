package yo.host;

import rs.lib.mp.task.Task;
import yo.app.R;
import yo.host.billing.PurchaseState;
import yo.lib.mp.model.location.LocationInfo;

/**
 * The program's host: the app-wide models and settings the screens reach through getInstance().
 */
public class Host {
    private static final Host instance = new Host();

    public static Host getInstance() {
        return instance;
    }

    public static Host geti() {
        return instance;
    }

    public int themeResId = R.style.AppTheme;
    /** Finishes once the host's models are set up; screens wait for it before building their views. */
    public final Task initTask = new Task();
    private final Model model = new Model();
    private final PurchaseManager purchaseManager = new PurchaseManager();
    private final LandscapeManager landscapeManager = new LandscapeManager();

    private Host() {
        initTask.done();
    }

    public Model getModel() {
        return model;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public LandscapeManager getLandscapeManager() {
        return landscapeManager;
    }

    /** App-wide models. */
    public static class Model {
        private final LocationInfo locationInfo = new LocationInfo(LocationInfo.HOME_ID);

        public LocationInfo getLocationInfo() {
            return locationInfo;
        }

        public PurchaseState getLicenseManager() {
            return PurchaseState.INSTANCE;
        }
    }

    /** Holds the purchase state. */
    public static class PurchaseManager {
        public PurchaseState getPurchaseState() {
            return PurchaseState.INSTANCE;
        }
    }

    /** Knows the location of the selected landscape. */
    public static class LandscapeManager {
        public LocationInfo getSelectedInfo() {
            return instance.model.locationInfo;
        }
    }
}
