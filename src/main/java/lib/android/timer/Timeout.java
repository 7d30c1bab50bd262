package lib.android.timer;

import rs.lib.mp.event.EventSignal;
import rs.lib.mp.task.Task;
import rs.lib.mp.time.Ticker;

/**
 * Fires signal once, after the given ms, if it is enabled and the task has not finished by then.
 */
public final class Timeout {
    public boolean enabled;
    public final EventSignal<Object> signal = new EventSignal<>();

    public Timeout(long ms, Task task) {
        Ticker ticker = new Ticker(ms, 1);
        ticker.onTick.addListener(e -> {
            // Both are read only when the tick fires, so enabled (false at first) must be set
            // before then.
            if (enabled && !task.isFinished()) signal.dispatch(null);
        });
        ticker.start();
    }
}
