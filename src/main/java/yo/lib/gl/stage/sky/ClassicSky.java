/*
 * Builds the classic sky display tree and keeps its position, size and scale in step with the sky
 * model. The constructor adds the layers in a fixed child order: gradient sheet, stars, moon, sun,
 * a plane container, clouds, overcast, lightning and rainbow. Layout stretches every container
 * child to the sky's bounds. The texture getters give child boxes whatever the atlas and overcast
 * load tasks passed in currently hold.
 */
package yo.lib.gl.stage.sky;

import rs.lib.mp.atlas.TextureAtlas;
import rs.lib.mp.atlas.TextureAtlasLoadTask;
import rs.lib.mp.atlas.TextureLoadTask;
import rs.lib.mp.event.DeltaEvent;

import app.texture.BaseTexture;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.clouds.CloudsBox;
import yo.lib.gl.stage.sky.clouds.OvercastBox;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.gl.stage.sky.planes.PlaneBox;
import yo.lib.gl.stage.sky.planes.PlaneBoxContainer;
import yo.lib.gl.stage.sky.rainbow.RainbowBox;
import yo.lib.gl.stage.sky.space.MoonBox;
import yo.lib.gl.stage.sky.space.SunBox;
import yo.lib.gl.stage.sky.star.StarBox;

public class ClassicSky extends Sky {
	public SkySheetBox sheet;
	public StarBox starBox;
	public MoonBox moonBox;
	public SunBox sunBox;
	public PlaneBox planeBox;
	public CloudsBox cloudsBox;
	public OvercastBox overcastBox;
	public LighteningBox lightening;
	private final TextureAtlasLoadTask myAtlasLoadTask;
	private final TextureLoadTask myOvercastTextureLoadTask;
	public RainbowBox rainbowBox;
	

	public ClassicSky(YoStage yoStage, TextureAtlasLoadTask atlasTask, TextureLoadTask overcastTexture) {
		super(yoStage);
		myAtlasLoadTask = atlasTask;
		myOvercastTextureLoadTask = overcastTexture;
		name = "ClassicSky";

		// The sheet gets the model itself rather than this sky, and it is the first child.
		sheet = new SkySheetBox(myModel);
		addChild(sheet);
		
		starBox = new StarBox(this);
		addChild(starBox);

		moonBox = new MoonBox(this);
		addChild(moonBox);
		moonBox.setVisible(true);

		sunBox = new SunBox(this);
		addChild(sunBox);
		sunBox.setVisible(true);

		
		
		PlaneBoxContainer planeContainer = new PlaneBoxContainer(this);
		addChild(planeContainer);
		planeBox = new PlaneBox(this);
		planeContainer.addChild(planeBox);

		cloudsBox = new CloudsBox(this);
		addChild(cloudsBox);
		// Cloud visibility follows the model here, and again on any full model change.
		cloudsBox.setVisible(myModel.isCloudsVisible());
		
		overcastBox = new OvercastBox(this);
		addChild(overcastBox);

		lightening = new LighteningBox(this);
		addChild(lightening);

		rainbowBox = new RainbowBox(this);
		addChild(rainbowBox);
	}

	@Override
	protected void doLayout () {
		layoutExpandChildren();
	}

	@Override
	protected void doContentVisible (boolean isContentVisible) {
		// Hiding does nothing. Showing re-reads size and scale, because Sky stops listening to
		// model changes while content is hidden, so updates may have been missed.
		if (!isContentVisible) return;
		
		float w = myModel.getWidth();
		float h = myModel.getHeight();
		setSize(w, h);
		setScale(myModel.getScale());
	}

	@Override
	protected void doSkyModelChange(DeltaEvent e) {
		// Each delta flag picks what to refresh, and all forces every branch.
		SkyModelDelta delta = (SkyModelDelta)e.data;
		if (delta.location || delta.all) {
			setX(myModel.getX());
			setY(myModel.getY());
		}
		
		if (delta.size || delta.all) {
			float w = myModel.getWidth();
			float h = myModel.getHeight();
			// One pixel is added before truncating to int, so a model of 100.6 by 50.2 gives a
			// size of 101 by 51.
			w += 1;
			h += 1;

			setSize((int)w, (int)h);
			setScale(myModel.getScale());
		}
		
		if (delta.all) {
			cloudsBox.setVisible(myModel.isCloudsVisible());
		}
	}

	public TextureAtlas getAtlas () {
		return myAtlasLoadTask.getAtlas();
	}
	
	public BaseTexture getOvercastTexture () {
		// The cast requires the loaded texture to be a BaseTexture.
		return (BaseTexture) myOvercastTextureLoadTask.texture;
	}
	
	/**
	 * Called by the part right after construction, so the model scale applies before any model
	 * change arrives.
	 */
	public void init() {
		setScale(myModel.getScale());
	}
}
