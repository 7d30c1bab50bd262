/*
 * A sprite that shows one texture region from a fixed array per frame. It switches on demand by
 * frame number, or steps on each transform update while playing.
 */
package rs.lib.mp.atlas;

public final class MovieClip extends Sprite {
    private final TextureRegion[] textures;
    private int currentFrame;
    // Number of frames advanced on each update
    private final int frameCount;
    private final boolean loop;
    private boolean playing;

    public MovieClip(TextureRegion[] textureList) {
        // The array must be non-empty, since frame 0's region becomes the initial texture.
        super(textureList[0]);
        this.textures = textureList;
        isUpdateEnabled = true;
        this.currentFrame = 0;
        this.frameCount = 1;
        this.loop = true;
        this.playing = false;
    }

    public final int getCurrentFrame() {
        return this.currentFrame;
    }

    /**
     * Reports the number of textures, not the step stored in frameCount.
     */
    public final int getFrameCount() {
        return this.textures.length;
    }

    public final TextureRegion[] getTextures() {
        return this.textures;
    }

    public final void gotoFrame(int frame) {
        this.playing = false;
        // The frame is stored as given while the shown region wraps: frame 5 with 3 textures shows
        // index 2, but getCurrentFrame returns 5.
        this.currentFrame = frame;

        final TextureRegion texture = textures[frame % textures.length];
        setTexture(texture);
    }

    @Override
    protected void doUpdateTransform() {
        if(!this.playing) return;
        int newFrame = this.currentFrame + this.frameCount;
        this.currentFrame = newFrame;

        if(!this.loop && newFrame >=  textures.length) {
            if(newFrame > textures.length - 1 ) {
                this.gotoFrame(textures.length - 1);
                return;
            }
            return;
        }

        final TextureRegion texture = textures[newFrame % textures.length];
        setTexture(texture);
    }

    public final void stop() {
        this.playing = false;
    }
}
