/*
 * Holds a length in milliseconds and reports it as total whole hours or minutes, truncated:
 * 5400000 ms gives 1 hour and 90 minutes.
 */
package rs.lib.mp.util;

public final class Duration {
    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }

    public final long getHours() {
        return this.millis / 3600000L;
    }

    public final long getMinutes() {
        return this.millis / 60000L;
    }
}
