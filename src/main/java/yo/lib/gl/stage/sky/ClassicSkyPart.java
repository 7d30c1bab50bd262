/*
 * Wraps a ClassicSky as a landscape part. doStart builds the view from the stage's sky atlas and
 * overcast texture tasks, doCreateDob hands it out as the display object, attach and detach turn
 * its play on and off, and dispose releases it. Named special events can trigger cloud spawning or
 * a debug plane.
 */
package yo.lib.gl.stage.sky;

import rs.lib.util.StringUtil;

import rs.lib.mp.Log;
import rs.lib.mp.atlas.DisplayObject;
import rs.lib.mp.atlas.DisplayObjectContainer;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.sky.clouds.AmelieController;
import yo.lib.gl.stage.sky.clouds.CloudsBox;

public class ClassicSkyPart extends LandscapePart {
	private ClassicSky myView;

	public ClassicSkyPart(String name) {
		this(name, null);
	}
	
	public ClassicSkyPart(String name, String descTag) {
		super(name, descTag);
	}

	@Override
	protected void doAttach() {
		// This assumes doStart has built the view. Parallax is reflected only once a distance is
		// set, since NaN means none.
		myView.setPlay(true);
		
		if(!Float.isNaN(getParallaxDistance())){
			reflectParallax();
		}
	}
	
	@Override
	protected DisplayObject doCreateDob() {
		DisplayObjectContainer result = myView;
		// If start has not built the view, the error is logged and an empty container is returned,
		// so the caller still gets an object.
		if (result == null) {
			Log.error(new IllegalStateException("Sky view missing"));
			result = new DisplayObjectContainer();
		}
		return result;
	}

	@Override
	protected void doDetach() {
		super.doDetach();
		myView.setPlay(false);
	}
	
	@Override
	protected void doDispose() {
		// The null check lets dispose run before start, or a second time.
		if (myView != null) {
			myView.dispose();
			myView = null;
		}
		super.doDispose();		
	}
	
	@Override
	protected boolean doSpecialEvent(String event) {
		if (StringUtil.equal(event, "amelie")) {
			CloudsBox cloudsBox = getSkyView().cloudsBox;
			// Returns true even with no clouds box, so the event still counts as handled.
			if (cloudsBox == null) return true;
			AmelieController amelieController = cloudsBox.cumulusClouds.getAmelieController();
			if(amelieController != null) amelieController.spawnInAll();
			return true;
		} else if (StringUtil.equal(event, "debugSpawnPlane")) {
			getSkyView().planeBox.debugSpawnPlane();
			return true;
		}
		return false;
	}

	@Override
	protected void doReflectParallax() {
		// The sky is not offset by parallax
	}

	@Override
	protected void doStart() {
		YoStage stage = getYostage();
		myView = new ClassicSky(stage, stage.getTextureController().skyAtlasTask, stage.getTextureController().overcastTextureTask);
		myView.init();
	}

	public ClassicSky getSkyView() {
		return myView;
	}
}
