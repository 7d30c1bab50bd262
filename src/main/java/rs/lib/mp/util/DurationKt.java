/*
 * Factory that wraps a millisecond count in a Duration.
 */
package rs.lib.mp.util;

public final class DurationKt {
    public static final Duration create(long ms) {
        return new Duration(ms);
    }
}
