/*
 * Shared factory that turns a renderer, a resource locator and a dpi value into a bitmap texture
 * load task; its single instance is built in the static block.
 */
package rs.lib.mp.atlas;

import app.texture.BitmapTextureLoadTask;
import rs.lib.mp.resource.Locator;

public final class PixiTextureFactory {
    public static final PixiTextureFactory instance;

    private PixiTextureFactory() {
    }

    static {
        PixiTextureFactory factory = new PixiTextureFactory();
        instance = factory;
    }

    public final SimpleTextureLoadTask createTexture(Renderer pixiRenderer, Locator locator, int dpi) {
        return new BitmapTextureLoadTask(pixiRenderer, locator, dpi);
    }
}
