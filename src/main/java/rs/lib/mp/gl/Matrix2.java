/*
 * Holds a 2x2 float matrix, or any four floats, in one four-slot array where slots 0 and 1 (a, b)
 * form the first column and slots 2 and 3 (c, d) form the second. subtract, add and scale return
 * new instances and leave the receiver unchanged. The setters, set and the column setters write
 * into the same array in place.
 */
package rs.lib.mp.gl;

import org.jetbrains.annotations.NotNull;

public final class Matrix2 {
    /**
     * Every constructor builds a four-slot array. getValues hands out this same array, so writing
     * to it changes the matrix.
     */
    private float[] values;

    public Matrix2(float a, float b, float c, float d) {
        float[] f = {a,b,c,d};
        this.values = f;
    }

    /**
     * Index 0..3 maps to a, b, c, d; any other index throws ArrayIndexOutOfBoundsException, as set
     * does.
     */
    public final float get(int index) {
        return this.values[index];
    }

    public final float[] getValues() {
        return this.values;
    }

    public final float getD() {
        return this.values[3];
    }

    public final float getA() {
        return this.values[0];
    }

    @NotNull
    public final rs.lib.mp.gl.Vector2 getFirstColumn() {
        return new rs.lib.mp.gl.Vector2(this.getA(), this.getB());
    }

    public Matrix2(float value) {
        float[] f = {value, value, value, value};
        this.values = f;
    }

    /**
     * x becomes the first column (a, b) and y the second (c, d).
     */
    public Matrix2(@NotNull rs.lib.mp.gl.Vector2 x, @NotNull rs.lib.mp.gl.Vector2 y) {
        super();
        this.values = new float[]{x.getComponent(0), x.getComponent(1), y.getComponent(0), y.getComponent(1)};
    }

    public final float getB() {
        return this.values[1];
    }

    /**
     * Packs the three components of x into a, b and c and puts w in d, e.g. (1, 2, 3) with w 4
     * gives a=1, b=2, c=3, d=4.
     */
    public Matrix2(@NotNull rs.lib.mp.gl.Vector3 x, float w) {
        super();
        this.values = new float[]{x.get(0), x.get(1), x.get(2), w};
    }

    /**
     * Subtracts v from all four entries, e.g. (3, 4, 5, 6) minus 1 gives (2, 3, 4, 5).
     */
    @NotNull
    public final rs.lib.mp.gl.Matrix2 subtract(float v) {
        return new rs.lib.mp.gl.Matrix2(this.values[0] - v, this.values[1] - v, this.values[2] - v, this.values[3] - v);
    }

    public final float getC() {
        return this.values[2];
    }

    @NotNull
    public final rs.lib.mp.gl.Matrix2 add(@NotNull rs.lib.mp.gl.Matrix2 v) {
        return new rs.lib.mp.gl.Matrix2(this.values[0] + v.values[0], this.values[1] + v.values[1], this.values[2] + v.values[2], this.values[3] + v.values[3]);
    }

    public final void set(int index, float value) {
        this.values[index] = value;
    }

    public final void setD(float value) {
        this.values[3] = value;
    }

    public final void setA(float value) {
        this.values[0] = value;
    }

    public final void setFirstColumn(@NotNull rs.lib.mp.gl.Vector2 value) {
        this.setA(value.getX());
        this.setB(value.getY());
    }

    /**
     * Overwrites a, b and c with x, y and z, and leaves d as it was.
     */
    public final void setFromVector3(@NotNull rs.lib.mp.gl.Vector3 value) {
        this.setA(value.getX());
        this.setB(value.getY());
        this.setC(value.getZ());
    }

    public final void setB(float value) {
        this.values[1] = value;
    }

    public final void setC(float value) {
        this.values[2] = value;
    }

    public final void setSecondColumn(@NotNull rs.lib.mp.gl.Vector2 value) {
        this.setC(value.getX());
        this.setD(value.getY());
    }

    @NotNull
    public final rs.lib.mp.gl.Matrix2 scale(float v) {
        return new rs.lib.mp.gl.Matrix2(this.values[0] * v, this.values[1] * v, this.values[2] * v, this.values[3] * v);
    }

    /**
     * All four entries start at zero.
     */
    public Matrix2() {
        super();
        this.values = new float[4];
    }

    @NotNull
    public static rs.lib.mp.gl.Matrix2 rotation(float angle) {
        // angle is in degrees; the constant is pi/180, so 180 becomes pi. Angle 0 yields the
        // identity (1, 0, 0, 1).
        double radians = (double)(angle * (float)0.017453292519943295);
        float s = (float)Math.sin(radians);
        float c = (float)Math.cos(radians);
        // With angle 90 the result is (0, 1, -1, 0), so the first column is (cos, sin) and the
        // second is (-sin, cos).
        return new rs.lib.mp.gl.Matrix2(c, s, -s, c);
    }
}
