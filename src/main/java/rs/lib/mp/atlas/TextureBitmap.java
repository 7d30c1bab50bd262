package rs.lib.mp.atlas;

import rs.lib.mp.base.DisplayObjectBase;

/**
 * Display object that draws a single texture, fixed at construction.
 */
public abstract class TextureBitmap extends DisplayObjectBase {
    public final Texture texture;

    protected TextureBitmap (Texture texture) {
        super();
        this.texture = texture;
    }

    public abstract static class TextureFactory {
        public abstract TextureBitmap create();
    }
}
