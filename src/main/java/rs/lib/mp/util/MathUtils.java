/*
 * Float and double helpers for fractions, rounding to text, angles and linear remapping.
 */
package rs.lib.mp.util;

public final class MathUtils {
    private MathUtils() {
    }

    /**
     * The int cast truncates toward zero, so -1.25 gives -0.25.
     */
    public static final float fractionalPart(float value) {
        return value - ((int) value);
    }

    /**
     * Rounds to the given places, then prints the float as Java does: 3.14159 with 2 gives "3.14",
     * but 2.5 with 2 gives "2.5". NaN fails the check.
     */
    public static final String formatDecimal(float value, int decimals) {
        if (Float.isNaN(value)) {
            throw new IllegalStateException("Check failed.");
        }

        if (decimals == 0) {
            return "" + Math.round(value);
        } else {
            float scale = (float) Math.pow(10.0, (double) decimals);
            return "" + (float) Math.round(value * scale) / scale;
        }
    }

    public static final double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    /**
     * Maps value linearly from [inMin, inMax] to [outMin, outMax], without clamping.
     */
    public static float map(float value, float inMin, float inMax, float outMin, float outMax) {
        // When inMin equals inMax this divides by zero and yields infinity or NaN.
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }
}
