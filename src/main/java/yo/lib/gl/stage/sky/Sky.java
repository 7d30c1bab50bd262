/*
 * Base class for sky views. It owns a SkyModel built from the stage model and forwards that
 * model's change events to doSkyModelChange, but only while content is visible, because
 * setContentVisible adds and removes the listener. Subclasses override doSkyModelChange, and they
 * can call layoutExpandChildren from their layout.
 */
package yo.lib.gl.stage.sky;

import kit.base.glthread.display.GlContainer;

import rs.lib.mp.atlas.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.model.SkyModel;

public class Sky extends GlContainer {
	protected YoStage myYoStage;
	protected SkyModel myModel;

	public Sky (YoStage yoStage) {
		myYoStage = yoStage;
		myModel = new SkyModel(yoStage.getModel());
		myModel.useHackScreenGap = false;
	}

	/**
	 * Kept in one field so the same instance is both added and removed.
	 */
	private EventListener<Event> onSkyModelChange = onSkyModelChanged();

	private EventListener<Event> onSkyModelChanged() {
		return new EventListener<Event>() {
			
			@Override
			public void onEvent(Event e) {
				onSkyModelChanged(e);
			}
			
		};
	}

	private void onSkyModelChanged(Event e) {
		doSkyModelChange((DeltaEvent)e);
	}

	@Override
	protected void doDispose () {
		super.doDispose();
		myYoStage = null;
		// The model is disposed here because this class created it.
		myModel.dispose();
		myModel = null;
	}
	
	protected void doSkyModelChange (DeltaEvent e) {
		
	}

	public SkyModel getModel () {
		return myModel;
	}
	
	public YoStage getYoStage () {
		return myYoStage;
	}
	
	protected void layoutExpandChildren() {
		for(DisplayObject child: this.getChildren()) {
			// Children that are not containers keep their own bounds.
			if(!(child instanceof GlContainer)) continue;
			((GlContainer)child).setBounds(0,0,getWidth(), getHeight());
		}
	}
	
	@Override
	protected void setContentVisible (boolean isContentVisible) {
		// The early return stops the listener from being added twice, or removed when it was never
		// added.
		if(isContentVisible() == isContentVisible) return;
		super.setContentVisible(isContentVisible);
		if(isContentVisible){
			myModel.onChange.add(onSkyModelChange);
		} else {
			myModel.onChange.remove(onSkyModelChange);
		}
	}
}
