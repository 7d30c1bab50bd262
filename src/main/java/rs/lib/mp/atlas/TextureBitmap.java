package rs.lib.mp.atlas;

import rs.lib.mp.task.Task;

/**
 * Display object that draws a single texture, fixed at construction.
 */
public abstract class TextureBitmap extends Task {
    public final Texture texture;

    protected TextureBitmap (Texture texture) {
        super();
        this.texture = texture;
    }

    public abstract static class TextureFactory {
        public abstract TextureBitmap create();
    }
}
