/*
 * Two-component float vector; arithmetic returns new vectors, while the setters and normalize
 * change this one in place.
 */
package rs.lib.mp.gl;

import kotlin.jvm.internal.Intrinsics;

public final class Vector2 {
    /**
     * getComponents returns this array itself, so writes through it change the vector.
     */
    private float[] components;

    public final float dot(Vector2 v) {
        Intrinsics.checkNotNullParameter(v, "v");
        return this.getX() * v.getX() + this.getY() * v.getY();
    }

    public final float getComponent(int index) {
        return this.components[index];
    }

    /**
     * Reads mat's four values in column order: x' = m0·x + m2·y, y' = m1·x + m3·y.
     */
    public final Vector2 transform(Matrix2 mat) {
        Intrinsics.checkNotNullParameter(mat, "mat");
        float x = mat.get(0) * this.getX() + mat.get(2) * this.getY();
        float y = mat.get(1) * this.getX() + mat.get(3) * this.getY();
        return new Vector2(x, y);
    }

    /**
     * Positive degrees rotate counter-clockwise in standard math axes: (1, 0) rotated by 90 gives
     * about (0, 1).
     */
    public final Vector2 rotate(float degrees) {
        double radians = degrees * (float) Math.PI / 180.0F;
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float x = this.components[0];
        float y = this.components[1];
        return new Vector2(x * c - y * s, x * s + y * c);
    }

    public final float[] getComponents() {
        return this.components;
    }

    public final float getX() {
        return this.components[0];
    }

    public final void setX(float value) {
        this.components[0] = value;
    }

    public final float getY() {
        return this.components[1];
    }

    public final void setY(float value) {
        this.components[1] = value;
    }

    public final Vector2 minus(Vector2 v) {
        Intrinsics.checkNotNullParameter(v, "v");
        return new Vector2(this.components[0] - v.components[0], this.components[1] - v.components[1]);
    }

    public final Vector2 times(float value) {
        return new Vector2(this.components[0] * value, this.components[1] * value);
    }

    /**
     * Divides by the length in place, so (3, 4) becomes (0.6, 0.8); a zero vector becomes NaN in
     * both components.
     */
    public final void normalize() {
        float invSqrt = (float) (1.0 / Math.sqrt(this.components[0] * this.components[0] + this.components[1] * this.components[1]));
        this.components[0] *= invSqrt;
        this.components[1] *= invSqrt;
    }

    public final Vector2 plus(Vector2 v) {
        Intrinsics.checkNotNullParameter(v, "v");
        return new Vector2(this.components[0] + v.components[0], this.components[1] + v.components[1]);
    }

    /**
     * Gives the same result as times.
     */
    public final Vector2 scale(float scalar) {
        return new Vector2(this.components[0] * scalar, this.components[1] * scalar);
    }

    @Override
    public String toString() {
        return "x:" + this.getX() + " y:" + this.getY();
    }

    public Vector2(float x, float y) {
        this.components = new float[2];
        this.components[0] = x;
        this.components[1] = y;
    }

    public Vector2(Vector2 vec) {
        Intrinsics.checkNotNullParameter(vec, "vec");
        this.components = new float[2];
        this.components[0] = vec.components[0];
        this.components[1] = vec.components[1];
    }

    public Vector2(float scalar) {
        this.components = new float[2];
        this.components[0] = scalar;
        this.components[1] = scalar;
    }

    /**
     * Both components start at 0.
     */
    public Vector2() {
        this.components = new float[2];
    }
}
