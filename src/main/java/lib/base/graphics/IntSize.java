package lib.base.graphics;

/**
 * A width and height in whole pixels.
 */
public class IntSize {
    /**
     * Both are 0 until set.
     */
    public int width;
    public int height;
}
