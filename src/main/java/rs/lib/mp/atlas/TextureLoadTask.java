package rs.lib.mp.atlas;

import rs.lib.mp.task.Task;

/**
 * Task that loads a single texture, fixed at construction.
 */
public abstract class TextureLoadTask extends Task {
    public final Texture texture;

    /**
     * The texture is final, so a task only ever loads into the texture it was built with.
     */
    protected TextureLoadTask (Texture texture) {
        super();
        this.texture = texture;
    }
}
