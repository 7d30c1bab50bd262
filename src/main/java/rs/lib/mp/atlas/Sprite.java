package rs.lib.mp.atlas;

/**
 * Display object that draws a texture region, tinted by color (0xRRGGBB); its size is the
 * region's.
 */
public class Sprite extends DisplayObject {
    private TextureRegion texture;
    private int color = 0xFFFFFF;
    /**
     * When set, each updateTransform also calls doUpdateTransform.
     */
    public boolean isUpdateEnabled;

    public Sprite(TextureRegion texture) {
        this.texture = texture;
    }

    public final TextureRegion getTexture() {
        return texture;
    }

    public final void setTexture(TextureRegion texture) {
        this.texture = texture;
    }

    public final int getColor() {
        return color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    /**
     * A sprite without a texture measures 0 by 0.
     */
    public final float getWidth() {
        return texture != null ? texture.getFrame().getWidth() : 0f;
    }

    public final float getHeight() {
        return texture != null ? texture.getFrame().getHeight() : 0f;
    }

    @Override
    public void updateTransform() {
        // The base transform is updated first, so doUpdateTransform sees this frame's values.
        super.updateTransform();
        if (isUpdateEnabled) {
            doUpdateTransform();
        }
    }

    /**
     * Hook for subclasses. It is empty here and runs only while isUpdateEnabled is set.
     */
    protected void doUpdateTransform() {
    }
}
