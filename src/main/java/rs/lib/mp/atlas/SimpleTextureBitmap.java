package rs.lib.mp.atlas;

/**
 * Texture bitmap type returned by PixiTextureFactory.
 */
public abstract class SimpleTextureBitmap extends TextureBitmap {
    public SimpleTextureBitmap(Texture texture) {
        super(texture);
    }
}
