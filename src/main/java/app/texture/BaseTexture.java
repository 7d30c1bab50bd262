/*
 * Holds a texture's GL sampling state and caches it in fields, so GL calls are made only when a
 * value changes. Filtering and wrap mode each keep a current value that mirrors GL. Mipmaps are
 * tracked so they are built once per upload, and changing that flag clears the cached filtering.
 * The onReload signal and the load task builder are kept here for subclasses and loaders.
 */
package app.texture;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import rs.lib.mp.atlas.Texture;
import rs.lib.mp.atlas.TextureManager;
import rs.lib.mp.atlas.load.LoadTaskBuilder;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;

/*
 * BaseTexture is a texture, which content may be reloaded.
 */
public abstract class BaseTexture extends Texture  {
	private EventSignal<Event> onReload = new EventSignal<Event>();
	private boolean repeatMode;
	private LoadTaskBuilder loadTaskBuilder;
	private boolean mipMapGenerated;
	private int anisotropyLevel = 1;
	private int pixelFormat = GLES20.GL_RGBA;
	/**
	 * -1 means the filter set in GL is unknown, so the next setCurrentFiltering call with 0, 1 or
	 * 2 always issues GL calls.
	 */
	private int currentFiltering = -1;
	/**
	 * Starts true because GL's default wrap mode for a new texture is GL_REPEAT, so this mirrors
	 * that state.
	 */
	private boolean currentRepeatMode = true;

	public BaseTexture(TextureManager textureManager) {
		super(textureManager);
	}

	public final void invalidateMipMapsGenerated() {
		this.setMipMapGenerated(false);
	}

	@Override
	public void dispose() {
		this.loadTaskBuilder = null;
		super.dispose();
	}

	public final LoadTaskBuilder getLoadTaskBuilder() {
		return this.loadTaskBuilder;
	}

	public final void setLoadTaskBuilder(LoadTaskBuilder tb) {
		this.loadTaskBuilder = tb;
	}

	public final boolean getMipMapGenerated() {
		return this.mipMapGenerated;
	}

	public final void setMipMapGenerated(boolean mipMapGenerated) {
		if (this.mipMapGenerated == mipMapGenerated) {
			return;
		}
		this.mipMapGenerated = mipMapGenerated;

		// Clearing the cached filter makes the next setCurrentFiltering call set the parameters
		// again, and build mipmaps if they are needed.
		this.setCurrentFiltering(-1);
	}

	public final void setAnisotropyLevel(int anisotropyLevel) {
		this.anisotropyLevel = anisotropyLevel;
	}

	public final int getAnisotropyLevel() {
		return this.anisotropyLevel;
	}

	public final int getPixelFormat() {
		return this.pixelFormat;
	}

	public final void setPixelFormat(int pixelFormat) {
		if (this.pixelFormat == pixelFormat) {
			return;
		}
		this.pixelFormat = pixelFormat;
	}

	public final int getCurrentFiltering() {
		return this.currentFiltering;
	}

	public final void setCurrentFiltering(int currentFiltering) {
		if (this.currentFiltering == currentFiltering) {
			return;
		}
		this.currentFiltering = currentFiltering;
		// These calls act on whatever texture is bound to GL_TEXTURE_2D, so the caller must bind
		// this texture first; any value other than 0, 1 or 2 only updates the cache.
		switch (this.currentFiltering) {
			case 0: {
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
				break;
			}
			case 1: {

				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				break;
			}
			case 2: {

				// MIPMAP filtering
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

				if (!this.mipMapGenerated) {
					GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
					// This also resets currentFiltering to -1 through setMipMapGenerated, so a
					// later call with 2 sets the parameters again without building the mipmaps
					// again.
					this.setMipMapGenerated(true);
				}

				if (this.anisotropyLevel > 1) {
					// Limited to the renderer's maximum; e.g. a level of 16 on hardware reporting
					// 8 requests 8.
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.min(this.getTextureManager().getRenderer().getMaxAnisotropy(), this.anisotropyLevel));
				}
				break;
			}
		}
	}

	public final boolean getCurrentRepeatMode() {
		return this.currentRepeatMode;
	}

	public final void setCurrentRepeatMode(boolean currentRepeatMode) {
		if (this.currentRepeatMode == currentRepeatMode) {
			return;
		}
		this.currentRepeatMode = currentRepeatMode;

		// Binding first makes the wrap parameters apply to this texture rather than to whichever
		// texture was bound before.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.getGlTextureName());

		if (currentRepeatMode) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		}
		else {

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

	public final boolean getRepeatMode() {
		return this.repeatMode;
	}

	public final void setRepeatMode(boolean repeatMode) {
		if (this.repeatMode == repeatMode) {
			return;
		}

		this.repeatMode = repeatMode;

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.getGlTextureName());
		this.setCurrentRepeatMode(repeatMode);
	}


	public final EventSignal<Event> getOnReload() {
		return this.onReload;
	}

	public final void setOnReload(EventSignal<Event> value) {
		this.onReload = value;
	}
}
