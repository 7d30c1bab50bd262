package rs.lib.mp.atlas;

/**
 * A rectangle of a texture, in texture pixels; without a frame it is the whole texture.
 */
public final class TextureRegion {
    public final Texture baseTexture;
    private final RectF frame;

    public TextureRegion(Texture baseTexture, RectF frame) {
        this.baseTexture = baseTexture;
        this.frame = frame;
    }

    public TextureRegion(Texture baseTexture) {
        this(baseTexture, null);
    }

    /**
     * The whole texture's frame follows the texture's current size.
     */
    public RectF getFrame() {
        // With a frame, the stored RectF itself is returned, so changing it changes the region.
        // Without one, each call builds a new RectF.
        return frame != null ? frame : new RectF(0f, 0f, baseTexture.getWidth(), baseTexture.getHeight());
    }
}
