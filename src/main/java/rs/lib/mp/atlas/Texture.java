/*
 * Abstract base for a texture registered with a TextureManager. It carries the GL texture name,
 * pixel size, scale and sampling settings, and state flags, while subclasses do the actual GL
 * creation and release. createGlTexture delegates to doCreateGlTexture. dispose runs the doDispose
 * hook, marks the texture disposed and unregisters it from its manager, in that order. Size,
 * original height, GL name and dpi id start at -1; hack scale and sample size start at 1.
 */
package rs.lib.mp.atlas;

public abstract class Texture {
	private final TextureManager textureManager;
	private boolean isReadyToCreateGlTexture;
	private int glTextureName;
	private int width;
    private int height;
	private boolean isDisposed;
	private boolean isRegistered;
	private String name;
	private int originalHeight;
	private float hackScale;
	private int dpiId;
	private int sampleSize;
	private int filtering;

	public Texture (TextureManager textureManager) {
		this.textureManager = textureManager;
		this.glTextureName = -1;
		this.width = -1;
		this.height  = -1;
		this.originalHeight  = -1;
		this.hackScale = 1f;
		this.dpiId = -1;
		this.sampleSize = 1;
	}
	
	public final void createGlTexture() {
		doCreateGlTexture();
	}
	
	abstract public void doCreateGlTexture();
	
	/**
	 * Each call runs all three steps, including a repeated call, and isDisposed is set before the
	 * manager is told.
	 */
	public void dispose() {
		doDispose();
		isDisposed = true;
		textureManager.unregisterTexture(this);
	}
	
	/**
	 * Empty by default, for subclasses to release their own resources.
	 */
	protected void doDispose() {
		
	}

	public final int getDpiId() {
		return dpiId;
	}

	public final int getFiltering() {
		return filtering;
	}

	public final int getGlTextureName() {
		return this.glTextureName;
	}

	public final float getHackScale() {
		return hackScale;
	}

	public final int getHeight() {
		return height;
	}

	public final String getName() {
		return name;
	}

	public final int getOriginalHeight() {
		return originalHeight;
	}

	public final int getSampleSize() {
		return sampleSize;
	}

	public final TextureManager getTextureManager() {
		return textureManager;
	}

	public final int getWidth() {
		return width;
	}

	public final boolean isDisposed() {
		return isDisposed;
	}

	public final boolean isReadyToCreateGlTexture() {
		return isReadyToCreateGlTexture;
	}

	protected final boolean isRegistered() {
		return isRegistered;
	}

	protected final void setDisposed(boolean isDisposed) {
		this.isDisposed = isDisposed;
	}

	public final void setDpiId(int dpiId) {
		this.dpiId = dpiId;
	}

	public final void setFiltering(int filtering) {
		this.filtering = filtering;
	}

	public final void setGlTextureName(int glTextureName) {
		this.glTextureName = glTextureName;
	}

	public final void setHackScale(float hackScale) {
		this.hackScale = hackScale;
	}

	/**
	 * Width and height can only be set by subclasses and the package.
	 */
	protected final void setHeight(int height) {
		this.height = height;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setOriginalHeight(int originalHeight) {
		this.originalHeight = originalHeight;
	}

	public final void setReadyToCreateGlTexture(boolean isReadyToCreateGlTexture) {
		this.isReadyToCreateGlTexture = isReadyToCreateGlTexture;
	}

	protected final void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	public final void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	protected final void setWidth(int width) {
		this.width = width;
	}
}
