/*
 * Global switch read by TextureManager to gate its debug logging.
 */
package rs.lib.mp.atlas;

public final class DebugFlags {

    public static boolean enabled = false;
}
