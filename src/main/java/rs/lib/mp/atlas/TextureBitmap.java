package rs.lib.mp.atlas;

import rs.lib.mp.task.Task;

/**
 * Task that loads a single texture, fixed at construction.
 */
public abstract class TextureBitmap extends Task {
    public final Texture texture;

    protected TextureBitmap (Texture texture) {
        super();
        this.texture = texture;
    }
}
