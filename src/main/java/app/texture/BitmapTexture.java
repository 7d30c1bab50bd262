/*
 * Keeps a texture's pixels in a TextureBase until they are uploaded to GL, then frees them. The
 * pixels come from an Android Bitmap, a TextureBase, or a path or Locator that a load task fills
 * in later. setBitmap records the size, registers the texture with the manager once and dispatches
 * onReload. doCreateGlTexture uploads the pixels, optionally padding the height, then
 * releaseBitmap posts a task that clears the field and frees the pixels by path, resource id or
 * name.
 */
package app.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.android.bitmap.BitmapManager;
import rs.lib.android.bitmap.TextureBase;
import rs.lib.android.bitmap.TextureUtil;
import rs.lib.mp.Log;
import rs.lib.mp.Log2;
import rs.lib.mp.Platform;
import rs.lib.mp.TraceFlags;
import rs.lib.mp.debug.Tracer;
import rs.lib.mp.atlas.DebugFlags;
import rs.lib.mp.atlas.TextureManager;
import rs.lib.mp.resource.PathLocator;
import rs.lib.mp.resource.Locator;
import app.android.core.resource.AndroidResourceLocator;

/**
 * Texture backed by a bitmap
 */
public class BitmapTexture extends BaseTexture  {
	private TextureBase bitmap;
	/**
	 * file path specified in a constructor or in setRsBitmap()
	 */
	private String path;
	/**
	 * resource locator specified in a constructor
	 */
	private Locator resourceLocator;
	/**
	 * -1 means no padding; any other value is the full GL texture height that the bitmap is placed
	 * inside.
	 */
	private int extraHeight = -1;

	public BitmapTexture(final TextureManager manager) {
		super(manager);
	}

	public BitmapTexture(final TextureManager manager, final Bitmap bitmap) {
		this(manager);
		// Names the texture after the bitmap; the name is the key its pixels are released by.
		this.setName(String.valueOf(bitmap));
		this.selectAndroidBitmap(bitmap);
	}

	public BitmapTexture(final TextureManager manager, final String value) {
		this(manager, value, -1);
	}

	public BitmapTexture(final TextureManager manager, final String value, int extraHeight) {
		this(manager);
		this.path = value;
		this.setName(value);
		this.extraHeight = extraHeight;
		this.setLoadTaskBuilder(new BitmapTextureLoadTask.TextureTaskFactory(this));
	}

	public BitmapTexture(final TextureManager manager, final Locator locator, int extraHeight) {
		this(manager);
		this.resourceLocator = locator;
		this.extraHeight = extraHeight;
		this.setLoadTaskBuilder(new BitmapTextureLoadTask.TextureTaskFactory(this));
	}

	public BitmapTexture(final TextureManager manager, final TextureBase buffer) {
		this(manager);
		this.setBitmap(buffer);
	}

	public final void selectAndroidBitmap(Bitmap value) {
		// The name must already be set, as the Bitmap constructor does before it calls here.
		String textureName = this.getName();
		if (textureName == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}

		this.setBitmap(TextureUtil.createTexture(value, textureName, 0xFFFFFF));
		// Clearing path and locator makes releaseBitmap free these pixels through the bitmap's own
		// release, by name.
		this.path = null;
		this.resourceLocator = null;
	}

	@Override
	public void dispose() {
		// Checked first so that a second dispose neither releases the pixels again nor reaches
		// super.dispose.
		if (this.isDisposed()) {
			Log2.warn("texture is already disposed, skipped, path=" + this.path);
			return;
		}
		this.releaseBitmap();
		super.dispose();
	}

	@Override
	public void doCreateGlTexture() {
		TextureBase localBitmap = this.bitmap;
		if (localBitmap == null) {
			Log.Logger logger = Log.logger;
			logger.setString("path", path);
			logger.setString("name", this.getName());
			logger.setString("resource", String.valueOf(this.resourceLocator));
			// The bitmap is freed after each upload, so creating the GL texture again without a
			// new setBitmap ends here.
			throw new NullPointerException("bitmap is null");
		}
		if (DebugFlags.enabled) {
			Log2.debug("buildGlTextureFromRsBitmap(), path=" + this.path + ", texture.repeatMode=" + this.getRepeatMode() + ", filtering=" + this.getFiltering() + ", name=" + this.getName());
		}

		int[] glTextureNames = new int[1];

		GLES20.glGenTextures(1, glTextureNames, 0);
		this.setGlTextureName(glTextureNames[0]);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.getGlTextureName());
		if (TraceFlags.enabled) {
			Tracer.trace("glBindTexture(), texture.path=" + this.path + " width=" + this.getWidth() + ", height=" + this.getHeight());
		}


		// With no padding the whole bitmap is uploaded at its own size, with one pixel format used
		// for both internal and external format.
		if (this.extraHeight == -1) {
			int pixelFormat = this.getPixelFormat();

			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, this.getWidth(),
					this.getHeight(), 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, localBitmap.getBuffer());

		}
		else {
			// E.g. a 256x100 bitmap with extraHeight 128: setBitmap made height 128 and
			// originalHeight 100, so GL allocates 256x128 and the 100 rows go at the top.
			if (this.getOriginalHeight() != localBitmap.height) {
				Log2.warn("height != originalHeight");
			}

			// A padded height smaller than the bitmap cannot hold it, so it is raised to the
			// bitmap height and the mismatch is logged as an error.
			if (this.extraHeight < this.getOriginalHeight()) {
				this.extraHeight = this.getOriginalHeight();

				Log.Logger logger = Log.logger;
				logger.setInt("height", this.getHeight());
				logger.setInt("extraHeight", this.extraHeight);
				logger.error(new IllegalStateException("extraHeight < height"));
			}

			// allocate the full height, then upload the bitmap into its top part
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, this.getPixelFormat(), this.getWidth(),
					this.extraHeight, 0, this.getPixelFormat(), GLES20.GL_UNSIGNED_BYTE, null);

			// The sub-image upload uses the allocation's pixel format, as ES2 requires.
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, this.getWidth(),
					this.getOriginalHeight(), this.getPixelFormat(), GLES20.GL_UNSIGNED_BYTE, localBitmap.getBuffer());
		}

		if (TraceFlags.enabled) {
			Tracer.trace("glTexImage2D(), texture width=" + this.getWidth() + ", height=" + this.getHeight());
		}

		// A fresh upload has no mipmaps, so the flag is cleared, which also clears the cached
		// filtering.
		this.setMipMapGenerated(false);
		this.releaseBitmap();
	}

	public final String getPath() {
		return this.path;
	}

	public final Locator getResourceLocator() {
		return this.resourceLocator;
	}

	public final int getExtraHeight() {
		return this.extraHeight;
	}

	public final void setExtraHeight(int extraHeight) {
		this.extraHeight = extraHeight;
	}

	public final TextureBase getBitmap() {
		return this.bitmap;
	}

	/**
	 * Setting null clears the field, and the texture is not ready to create a GL texture until a
	 * bitmap is set again; size, registration and the reload event are left unchanged.
	 */
	public final void setBitmap(final TextureBase value) {
		this.bitmap = value;
		TextureBase it = value;
		if (value == null) {
			this.setReadyToCreateGlTexture(false);
			return;
		}
		this.setWidth(it.width);
		this.setHeight(it.height);
		this.setReadyToCreateGlTexture(true);
		// When extraHeight is -1 or not larger than the bitmap, the bitmap's own height is kept.
		if (this.extraHeight > this.getHeight()) {
			this.setOriginalHeight(this.getHeight());
			this.setHeight(this.extraHeight);
		}
		// Registration happens only once, on the first non-null bitmap.
		if (!this.isRegistered()) {
			this.getTextureManager().registerTexture(this);
			this.setRegistered(true);
		}

		// Dispatched on every non-null set, reloads included, so listeners can react to the new
		// pixels.
		this.getOnReload().dispatch(null);
	}

	public final void setRsBitmap(final TextureBase source, String path) {
		// A path is required here because releaseBitmap uses it to release the pixels through
		// BitmapManager.
		if (path == null) {
			throw new IllegalStateException("path is null".toString());
		}
		this.path = path;
		this.resourceLocator = null;
		this.setBitmap(source);
	}

	public final void setRsBitmapAndResetPath(final TextureBase buffer) {
		this.path = null;
		this.resourceLocator = null;
		this.setBitmap(buffer);
	}

	public final void releaseBitmap() {
		// The release work runs as a posted task on the platform (main) thread, where BitmapManager lives.
		class ReleaseBitmapTask extends Lambda implements Function0 {
			ReleaseBitmapTask() {
				super(0);
			}

			@Override
			public Object invoke() {
				doInvoke();
				return Unit.INSTANCE;
			}

			public final void doInvoke() {
				TextureBase bitmap = BitmapTexture.this.getBitmap();
				// The bitmap is read when the task runs, not when it was posted; if it is already
				// null, nothing is released.
				if (bitmap == null) {
					return;
				}
				// The field is cleared before the release, which also marks the texture not ready
				// for GL creation.
				BitmapTexture.this.setBitmap(null);
				Locator locator = BitmapTexture.this.getResourceLocator();
				// With neither a path nor a locator, the pixels came from an in-memory source, so
				// they are released by the texture name.
				if (BitmapTexture.this.getPath() == null && locator == null) {
					String releaseKey = BitmapTexture.this.getName();
					if (releaseKey == null) {
						throw new IllegalStateException("Required value was null.".toString());
					}

					bitmap.release(releaseKey);
					return;
				}
				String path = BitmapTexture.this.getPath();
				if (path != null) {
					BitmapManager.INSTANCE.releasePath(path);
				}
				else if (locator != null) {
					// PathLocator pixels need no release through the manager; Android resources
					// are released by their id.
					if (locator instanceof PathLocator) {
						// nothing to release
					}
					else if (locator instanceof AndroidResourceLocator) {
						BitmapManager.INSTANCE.releaseResource(((AndroidResourceLocator) locator).getResourceId());
					}
					else {
						throw new IllegalStateException("Unexpected locator");
					}
				}
				else {
					throw new IllegalStateException("Unexpected input, path=" + path + ", resource=" + locator);
				}
			}
		}

		Platform.get().post(new ReleaseBitmapTask());
	}
}
