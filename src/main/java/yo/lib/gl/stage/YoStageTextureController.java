/*
 * Builds, owns and frees one load group for the stage's shared sky, weather and landscape
 * textures. requestLoadTask creates a LoadTaskGroup on its first call and adds one task per asset.
 * It stores each task in a public field so callers can read the loaded texture after the group
 * finishes, and later calls return the same group. dispose frees every texture and task only when
 * the group exists and has succeeded, then clears the group so the next request builds a new one.
 * Each getter throws when its field was never assigned, so getters must run after requestLoadTask
 * or the matching setter.
 */
package yo.lib.gl.stage;

import kotlin.jvm.internal.Intrinsics;

import app.sprite.tree.SpriteTreeDiskLoadTask;
import app.sprite.tree.SpriteTreeLoadTask;
import app.texture.BitmapTextureLoadTask;

import rs.lib.mp.atlas.TextureAtlasLoadTask;
import rs.lib.mp.atlas.TextureLoadTask;
import rs.lib.mp.gl2.GlStageRenderer;
import rs.lib.mp.task.LoadTaskGroup;

public final class YoStageTextureController {
    /**
     * The nine task fields stay null until requestLoadTask or a setter fills them. Other code
     * reads them directly, for example RainBox reads rainTextureTask.texture, so those reads must
     * come after the group has loaded.
     */
    public SpriteTreeLoadTask aircraftsTask;
    public SpriteTreeLoadTask landscapeShareTask;
    public TextureLoadTask overcastTextureTask;
    public TextureAtlasLoadTask skyAtlasTask;
    public TextureLoadTask starTextureTask;
    public TextureLoadTask rainTextureTask;
    public TextureLoadTask snowTextureTask;
    public TextureLoadTask rainbowTextureTask;
    public TextureLoadTask waveTextureTask;
    /**
     * Passed to every load task that requestLoadTask creates, so all textures belong to this
     * renderer.
     */
    private final GlStageRenderer renderer;
    /**
     * Null before the first requestLoadTask and again after a successful dispose. While it is
     * non-null, every task field has been assigned by requestLoadTask.
     */
    private LoadTaskGroup loadTask;

    public YoStageTextureController(GlStageRenderer renderer) {
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        this.renderer = renderer;
    }

    public final void dispose() {
        // If the group was never requested, or is still loading or has failed, nothing is
        // released. loadTask also stays set, so requestLoadTask keeps returning the same group.
        if (this.loadTask != null) {
            if (this.loadTask.isSuccess()) {
                // For each asset the texture or atlas is released first and its task second. The
                // two sprite-tree tasks are disposed without a separate texture call.
                this.skyAtlasTask.getAtlas().release();
                this.skyAtlasTask.dispose();
                this.overcastTextureTask.texture.dispose();
                this.overcastTextureTask.dispose();
                this.starTextureTask.texture.dispose();
                this.starTextureTask.dispose();
                this.waveTextureTask.texture.dispose();
                this.waveTextureTask.dispose();
                this.rainTextureTask.texture.dispose();
                this.rainTextureTask.dispose();
                this.snowTextureTask.texture.dispose();
                this.snowTextureTask.dispose();
                this.landscapeShareTask.dispose();
                this.aircraftsTask.dispose();
                this.rainbowTextureTask.texture.dispose();
                this.rainbowTextureTask.dispose();
                LoadTaskGroup loadTaskGroup = this.loadTask;
                if (loadTaskGroup != null) {
                    loadTaskGroup.dispose();
                }
                // Clearing the group makes the next requestLoadTask build a fresh set of tasks
                // instead of handing back the disposed ones.
                this.loadTask = null;
            }
        }
    }

    /**
     * Like every task getter here, this throws UninitializedPropertyAccessException with the
     * property name when the field is null, for example before the first requestLoadTask.
     */
    public final SpriteTreeLoadTask getAircraftsTask() {
        SpriteTreeLoadTask spriteTreeLoadTask = this.aircraftsTask;
        if (spriteTreeLoadTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("aircraftsTask");
        }
        return spriteTreeLoadTask;
    }

    public final SpriteTreeLoadTask getLandscapeShareTask() {
        SpriteTreeLoadTask spriteTreeLoadTask = this.landscapeShareTask;
        if (spriteTreeLoadTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("landscapeShareTask");
        }
        return spriteTreeLoadTask;
    }

    /**
     * Unlike the task getters, this one never throws; it returns null when no group exists.
     */
    public final LoadTaskGroup getLoadTask() {
        return this.loadTask;
    }

    public final TextureLoadTask getOvercastTextureTask() {
        TextureLoadTask task = this.overcastTextureTask;
        if (task == null) {
            Intrinsics.throwUninitializedPropertyAccessException("overcastTextureTask");
        }
        return task;
    }

    public final TextureLoadTask getRainTextureTask() {
        TextureLoadTask task = this.rainTextureTask;
        if (task == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rainTextureTask");
        }
        return task;
    }

    public final TextureLoadTask getRainbowTextureTask() {
        TextureLoadTask task = this.rainbowTextureTask;
        if (task == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rainbowTextureTask");
        }
        return task;
    }

    public final TextureAtlasLoadTask getSkyAtlasTask() {
        TextureAtlasLoadTask textureAtlasLoadTask = this.skyAtlasTask;
        if (textureAtlasLoadTask == null) {
            Intrinsics.throwUninitializedPropertyAccessException("skyAtlasTask");
        }
        return textureAtlasLoadTask;
    }

    public final TextureLoadTask getSnowTextureTask() {
        TextureLoadTask task = this.snowTextureTask;
        if (task == null) {
            Intrinsics.throwUninitializedPropertyAccessException("snowTextureTask");
        }
        return task;
    }

    public final TextureLoadTask getStarTextureTask() {
        TextureLoadTask task = this.starTextureTask;
        if (task == null) {
            Intrinsics.throwUninitializedPropertyAccessException("starTextureTask");
        }
        return task;
    }

    public final TextureLoadTask getWaveTextureTask() {
        TextureLoadTask task = this.waveTextureTask;
        if (task == null) {
            Intrinsics.throwUninitializedPropertyAccessException("waveTextureTask");
        }
        return task;
    }

    /**
     * Repeated calls return the same group. A new group is built only when loadTask is null, which
     * happens on the first call, after a successful dispose, or after setLoadTask(null).
     */
    public final LoadTaskGroup requestLoadTask() {
        if (this.loadTask == null) {
            LoadTaskGroup group = new LoadTaskGroup();
            group.setName("YoStageTextureController");
            // Each path is a folder plus a file name, for example "landscape/sky" + "/sky" gives
            // "landscape/sky/sky".
            TextureAtlasLoadTask textureAtlasLoadTask = new TextureAtlasLoadTask(this.renderer, "landscape/sky" + "/sky");
            textureAtlasLoadTask.filtering = 2;
            group.add(textureAtlasLoadTask);
            this.skyAtlasTask = textureAtlasLoadTask;
            // The landscape share and aircraft assets are sprite trees loaded from disk under
            // landscape/share. All the remaining assets except the sky atlas are single bitmap
            // textures.
            SpriteTreeDiskLoadTask landscapeShareLoadTask = new SpriteTreeDiskLoadTask(this.renderer, "landscape/share" + "/landscape_share");
            group.add(landscapeShareLoadTask);
            this.landscapeShareTask = landscapeShareLoadTask;
            SpriteTreeDiskLoadTask aircraftsLoadTask = new SpriteTreeDiskLoadTask(this.renderer, "landscape/share" + "/aircrafts");
            group.add(aircraftsLoadTask);
            this.aircraftsTask = aircraftsLoadTask;
            BitmapTextureLoadTask overcastLoadTask = new BitmapTextureLoadTask(this.renderer, "landscape/sky" + "/oc1.png");
            group.add(overcastLoadTask);
            this.overcastTextureTask = overcastLoadTask;
            BitmapTextureLoadTask starLoadTask = new BitmapTextureLoadTask(this.renderer, "landscape/sky" + "/star.png");
            group.add(starLoadTask);
            this.starTextureTask = starLoadTask;
            BitmapTextureLoadTask waveLoadTask = new BitmapTextureLoadTask(this.renderer, "landscape/share" + "/wave.png");
            group.add(waveLoadTask);
            this.waveTextureTask = waveLoadTask;
            BitmapTextureLoadTask rainLoadTask = new BitmapTextureLoadTask(this.renderer, "landscape/sky" + "/rain.png");
            group.add(rainLoadTask);
            this.rainTextureTask = rainLoadTask;
            BitmapTextureLoadTask snowLoadTask = new BitmapTextureLoadTask(this.renderer, "landscape/sky" + "/snow.png");
            group.add(snowLoadTask);
            this.snowTextureTask = snowLoadTask;
            BitmapTextureLoadTask rainbowLoadTask = new BitmapTextureLoadTask(this.renderer, "landscape/sky" + "/rainbow_gradient.png");
            group.add(rainbowLoadTask);
            this.rainbowTextureTask = rainbowLoadTask;
            // The group is stored only after all nine tasks are added and their fields set, so a
            // non-null loadTask means every field has been assigned.
            this.loadTask = group;
        }
        return this.loadTask;
    }

    /**
     * Each task setter rejects null through checkNotNullParameter. The replacement task is the one
     * a later dispose will free.
     */
    public final void setAircraftsTask(SpriteTreeLoadTask spriteTreeLoadTask) {
        Intrinsics.checkNotNullParameter(spriteTreeLoadTask, "<set-?>");
        this.aircraftsTask = spriteTreeLoadTask;
    }

    public final void setLandscapeShareTask(SpriteTreeLoadTask spriteTreeLoadTask) {
        Intrinsics.checkNotNullParameter(spriteTreeLoadTask, "<set-?>");
        this.landscapeShareTask = spriteTreeLoadTask;
    }

    /**
     * This accepts null. Passing null makes the next requestLoadTask build a new group and
     * overwrite the task fields, without disposing the previous group.
     */
    public final void setLoadTask(LoadTaskGroup loadTaskGroup) {
        this.loadTask = loadTaskGroup;
    }

    public final void setOvercastTextureTask(TextureLoadTask task) {
        Intrinsics.checkNotNullParameter(task, "<set-?>");
        this.overcastTextureTask = task;
    }

    public final void setRainTextureTask(TextureLoadTask task) {
        Intrinsics.checkNotNullParameter(task, "<set-?>");
        this.rainTextureTask = task;
    }

    public final void setRainbowTextureTask(TextureLoadTask task) {
        Intrinsics.checkNotNullParameter(task, "<set-?>");
        this.rainbowTextureTask = task;
    }

    public final void setSkyAtlasTask(TextureAtlasLoadTask textureAtlasLoadTask) {
        Intrinsics.checkNotNullParameter(textureAtlasLoadTask, "<set-?>");
        this.skyAtlasTask = textureAtlasLoadTask;
    }

    public final void setSnowTextureTask(TextureLoadTask task) {
        Intrinsics.checkNotNullParameter(task, "<set-?>");
        this.snowTextureTask = task;
    }

    public final void setStarTextureTask(TextureLoadTask task) {
        Intrinsics.checkNotNullParameter(task, "<set-?>");
        this.starTextureTask = task;
    }

    public final void setWaveTextureTask(TextureLoadTask task) {
        Intrinsics.checkNotNullParameter(task, "<set-?>");
        this.waveTextureTask = task;
    }
}
