package rs.lib.mp.atlas;

/**
 * Texture load task returned by PixiTextureFactory.
 */
public abstract class SimpleTextureLoadTask extends TextureLoadTask {
    /**
     * Subclasses do the loading. The texture stays fixed for the task's life.
     */
    public SimpleTextureLoadTask(Texture texture) {
        super(texture);
    }
}
