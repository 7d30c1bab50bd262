/*
 * Small float helpers for blending and range handling, reached through the Companion singleton or
 * the static forwards.
 */
package rs.lib.mp.gl;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class InterpolationUtils {
    public static final InterpolationCompanion Companion = new InterpolationCompanion();

    /** Static forms of the companion's members, as Kotlin callers call them. */
    public static float lerp(float start, float end, float t) { return Companion.lerp(start, end, t); }
    public static float smoothstep(float t) { return Companion.smoothstep(t); }

    public static final class InterpolationCompanion {
        private InterpolationCompanion() {
        }

        /**
         * Not clamped: t = 0.25 from 10 to 20 gives 12.5, and t = 2 gives 30.
         */
        public final float lerp(float start, float end, float t) {
            return start + t * (end - start);
        }

        /**
         * Applies the lower bound first, so when min exceeds max the result is max.
         */
        public final float clamp(float value, float min, float max) {
            return Math.min(Math.max(value, min), max);
        }

        public final float clamp01(float value) {
            if (value > 1.0F) {
                value = 1.0F;
            } else if (value < 0.0F) {
                value = 0.0F;
            }

            return value;
        }

        /**
         * Java's % keeps the dividend's sign, so a negative remainder is shifted up by length:
         * wrap(-1, 4) gives 3.
         */
        public final float wrap(float t, float length) {
            float r = t % length;
            return r < 0.0F ? r + length : r;
        }

        /**
         * The cubic 3t² − 2t³ has zero slope at 0 and 1; t = 0.5 gives 0.5, and t is not clamped.
         */
        public final float smoothstep(float t) {
            return t * t * (3.0F - 2.0F * t);
        }

        public InterpolationCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
