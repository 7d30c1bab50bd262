package rs.lib.mp.atlas;

import java.util.HashMap;

import rs.lib.mp.fb.MpFbTextureAtlas;

/**
 * Named regions of one texture, as the atlas's FlatBuffers table lists them.
 */
public final class TextureAtlas {
    public final Texture texture;
    private final HashMap<String, TextureRegion> regions = new HashMap<>();

    public TextureAtlas(Texture texture, MpFbTextureAtlas fbAtlas) {
        this.texture = texture;
        // Frames are one flat float vector with four floats per name. Region i starts at float i *
        // 4.
        for (int i = 0; i < fbAtlas.getNameCount(); i++) {
            RectF frame = new RectF(fbAtlas.getFrame(i * 4), fbAtlas.getFrame(i * 4 + 1),
                    fbAtlas.getFrame(i * 4 + 2), fbAtlas.getFrame(i * 4 + 3));
            // If a name repeats, the last frame wins.
            regions.put(fbAtlas.getName(i), new TextureRegion(texture, frame));
        }
    }

    /**
     * Null when the atlas has no region of that name, or once it is disposed.
     */
    public TextureRegion getRegion(String name) {
        return regions.get(name);
    }

    /**
     * Drops the regions; the texture belongs to the load task.
     */
    public void dispose() {
        // The shared texture is left alone; its load task disposes it.
        regions.clear();
    }

    public void release() {
        dispose();
    }
}
