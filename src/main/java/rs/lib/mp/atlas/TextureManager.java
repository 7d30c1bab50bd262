/*
 * Bookkeeping for the textures of one renderer. registerTexture appends a texture to both the
 * registered list and the pending list. unregisterTexture drops it from both lists and, if it had
 * a GL texture name, queues that name in the released list and subtracts its size from the memory
 * total. The memory total changes only through setMemoryMb and that subtraction. Both methods
 * first call the renderer's thread check.
 */
package rs.lib.mp.atlas;

import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.Log;
import rs.lib.mp.Log2;

public class TextureManager {
    private final Renderer renderer;
    private ArrayList<Texture> registeredTextures;
    private ArrayList<Texture> pendingTextures;
    /**
     * Nothing in this class clears this list; subclasses reach it through getReleasedTextureNames.
     */
    private List<Integer> releasedTextureNames;
    private double totalMemoryMb;

    public TextureManager(Renderer renderer) {
        super();
        this.renderer = renderer;
        this.registeredTextures = new ArrayList<>();
        this.pendingTextures = new ArrayList<>();
        this.releasedTextureNames = new ArrayList<>();
    }

    public final boolean isRegistered(Texture texture) {
        return this.registeredTextures.contains(texture);
    }

    public final double getMemoryMb() {
        return this.totalMemoryMb;
    }

    protected final List<Integer> getReleasedTextureNames() {
        return this.releasedTextureNames;
    }

    public final Renderer getRenderer() {
        return this.renderer;
    }

    public final ArrayList<Texture> getRegisteredTextures() {
        return this.registeredTextures;
    }

    public final ArrayList<Texture> getPendingTextures() {
        return this.pendingTextures;
    }

    public final void registerTexture(Texture texture) {
        // When the renderer is disposed this only logs an error and returns, so the caller gets no
        // exception.
        if (this.renderer.isDisposed()) {
            Log.error(new IllegalStateException("PixiRenderer is already disposed, skipped"));
            return;
        }

        renderer.getThreadController().checkThread();
        if (DebugFlags.enabled) {
            Log2.debug("registerTexture(), name=" + texture.getName() + ", renderer.name=" + this.renderer.name);
        }

        // The duplicate check comes after the disposed check, so re-registering on a disposed
        // renderer only logs.
        if (this.registeredTextures.contains(texture)) {
            throw new RuntimeException("Texture is already registered");
        }

        this.registeredTextures.add(texture);
        this.pendingTextures.add(texture);
    }

    public final void setMemoryMb(double memoryMb) {
        this.totalMemoryMb = memoryMb;
    }

    public final void unregisterTexture(Texture texture) {
        renderer.getThreadController().checkThread();

        int glTextureName = texture.getGlTextureName();
        // -1 means the texture has no GL name; such a texture is only removed from the lists, with
        // no name released and no memory subtracted.
        if (glTextureName != -1) {

            this.releasedTextureNames.add(Integer.valueOf(glTextureName));
            // Width times height times 4, in whole MiB as bindTexture() added it, e.g. 1000x1000 gives 3.
            double mb = texture.getWidth() * texture.getHeight() * 4 / 1024 / 1024;
            this.totalMemoryMb -= mb;
            if (DebugFlags.enabled) {
                Log2.debug("Unregister texture, " + texture.getWidth()
                        + "x" + texture.getHeight() + ", mb=" + mb
                        + ", name=" + texture.getName() + ", renderer.name="
                        + this.renderer.name);
            }
        } else if (DebugFlags.enabled) {
            Log2.debug("Unregister texture, texture was not bind, name=" + texture.getName() + ", skipped, name=" + this.renderer.name);
        }

        // Removing a texture that was never registered is a silent no-op on both lists.
        this.registeredTextures.remove(texture);
        if (this.pendingTextures.contains(texture)) {
            this.pendingTextures.remove(texture);
        }
    }
}
