package rs.lib.mp.atlas.load;

import rs.lib.mp.atlas.TextureLoadTask;

/**
 * Builds a new task that loads a texture's content, used again to reload it after the GL context is lost.
 */
public abstract class LoadTaskBuilder {
    /**
     * Each call must give a fresh task, because a reload needs one of its own.
     */
    public abstract TextureLoadTask create();
}
