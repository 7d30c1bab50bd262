package lib.android;

import rs.lib.mp.Platform;
import rs.lib.mp.thread.ThreadController;

/**
 * The program's shared services: the main thread's controller.
 */
public final class App {
    private static App instance;

    /**
     * Set when the instance is made, to the main thread's controller.
     */
    public final ThreadController threads = Platform.getMainThreadController();

    public static App getInstance() {
        // Made on the first call and reused after that.
        if (instance == null) instance = new App();
        return instance;
    }
}
