/*
 * Three-float vector used both for coordinates and for RGB colours in the 0..1 range. add, scale
 * and multiply return new vectors, while normalize and the setters change this one in place. getXZ
 * and getYZ copy two components into a new Vector2.
 */
package rs.lib.mp.gl;

import android.graphics.Color;

import org.jetbrains.annotations.NotNull;

public final class Vector3 {
    private float[] values;

    public Vector3(float x, float y, float z) {
        float[] v = {x,y,z};
        this.values = v;
    }

    public final float get(int index) {
        return this.values[index];
    }

    public final float getX() {
        return this.values[0];
    }

    public final rs.lib.mp.gl.Vector2 getXZ() {
        return new rs.lib.mp.gl.Vector2(this.getX(), this.getZ());
    }

    public final float getY() {
        return this.values[1];
    }

    public final rs.lib.mp.gl.Vector2 getYZ() {
        return new rs.lib.mp.gl.Vector2(this.getY(), this.getZ());
    }

    public final float getZ() {
        return this.values[2];
    }

    public final void normalize() {
        // A zero-length vector makes invLen infinite (1/0 in float), and 0 times infinity leaves
        // every component NaN.
        float invLen = 1.0F / (float)Math.sqrt(this.values[0] * this.values[0] + this.values[1] * this.values[1] + this.values[2] * this.values[2]);
        this.values[0] *= invLen;
        this.values[1] *= invLen;
        this.values[2] *= invLen;
    }

    public Vector3(float[] arr) {
        super();
        // Copies only the first three entries, so later entries are ignored and a shorter array
        // throws ArrayIndexOutOfBoundsException; later changes to arr do not reach this vector.
        this.values = new float[]{arr[0], arr[1], arr[2]};
    }

    public final rs.lib.mp.gl.Vector3 add(rs.lib.mp.gl.Vector3 v) {
        return new rs.lib.mp.gl.Vector3(this.values[0] + v.values[0], this.values[1] + v.values[1], this.values[2] + v.values[2]);
    }

    public final void setY(float value) {
        this.values[1] = value;
    }

    /**
     * The given vector's x goes to y and its y goes to z; x is untouched.
     */
    public final void setYZ(@NotNull rs.lib.mp.gl.Vector2 value) {
        this.setY(value.getX());
        this.setZ(value.getY());
    }

    public final void setZ(float value) {
        this.values[2] = value;
    }

    public final rs.lib.mp.gl.Vector3 scale(float v) {
        return new rs.lib.mp.gl.Vector3(this.values[0] * v, this.values[1] * v, this.values[2] * v);
    }

    /**
     * Component-wise product, not a dot or cross product: (1, 2, 3) times (2, 2, 0) is (2, 4, 0).
     */
    public final rs.lib.mp.gl.Vector3 multiply(rs.lib.mp.gl.Vector3 v) {
        return new rs.lib.mp.gl.Vector3(this.values[0] * v.values[0], this.values[1] * v.values[1], this.values[2] * v.values[2]);
    }

    public Vector3(int color) {
        super();
        // Each 0..255 channel becomes 0..1, e.g. 0xFF8000 gives (1, about 0.502, 0); alpha is
        // dropped.
        float r = (float)Color.red(color) / 255;
        float g = (float)Color.green(color) / 255;
        float b = (float)Color.blue(color) / 255;
        this.values = new float[]{r, g, b};
    }
}
