/*
 * A mutable holder that ColorModelConverter fills and reads; the setters store values as given, so
 * callers keep them within the ranges the converter expects.
 */
package base.app.color;

/**
 * A colour as hue (0 to 360), saturation and lightness (0 to 1).
 */
public class Hsl {
    private float hue;
    private float saturation;
    private float lightness;

    public float getHue() { return hue; }
    public void setHue(float v) { hue = v; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float v) { saturation = v; }
    public float getLightness() { return lightness; }
    public void setLightness(float v) { lightness = v; }
}
