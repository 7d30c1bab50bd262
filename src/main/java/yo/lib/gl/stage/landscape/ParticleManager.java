/*
 * Tracks particle display objects added to the landscape, keeps their parent containers lit to
 * match the stage model, and caps how many stay live. When the count passes maxParticleCount, the
 * oldest particle moves to a dissolving list. A ticker30 listener then fades it out and removes
 * it, along with any particle container it leaves empty. The listener unsubscribes itself once
 * nothing is dissolving. dispose detaches all listeners and particles, and the manager cannot be
 * used after that.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.AppLog;

import rs.lib.mp.atlas.DisplayObject;
import rs.lib.mp.atlas.DisplayObjectContainer;
import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.model.YoStageModelDelta;

public class ParticleManager {
	/**
	 * One scratch color transform, reused for every container update.
	 */
	private float[] colorTransform = ColorTransformUtil.create();
	public float alphaSpeed = 0.001f;
	public int maxParticleCount = 50;
	private LandscapeView myLandscapeView;
	
	public ParticleManager(LandscapeView landscapeView) {
		myLandscapeView = landscapeView;
		myLandscapeView.getStageModel().onChange.add(myOnStageModelChange);
	}

	private void handleStageModelChange(Event e) {
		YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).data;
		if (delta.all || delta.light) {
			updateLight();
		}
	}

	private void updateContainerLight(DisplayObject container) {
		// Turns the container's pseudo-depth from pixels into meters before asking the stage model
		// for its color transform.
		float z = container.pseudoZ / myLandscapeView.getPixelsPerMeter();
		this.myLandscapeView.getStageModel().findColorTransform(colorTransform, z);
		container.setColorTransform(colorTransform);
	}	
	
	private void updateLight() {
		int n = myContainers.size();
		for (int i = 0; i < n; i++) {
			DisplayObject container = myContainers.get(i);
			updateContainerLight(container);
		}		
	}
	
	public void add(DisplayObject p) {
		myParticles.add(p);
		DisplayObjectContainer container = p.parent;
		// Each container is lit once when first seen; later lighting changes reach it through
		// updateLight.
		if (myContainers.indexOf(container) == -1) {
			myContainers.add(container);
			updateContainerLight(container);
		}
		// Retires only the oldest particle on each add, so the live list is back at
		// maxParticleCount when add returns.
		if (myParticles.size() > maxParticleCount) {
			p = myParticles.remove(0);
			myDissolvingParticles.add(p);
			// myTicking keeps the tick listener from being added twice.
			if (!myTicking) {
				myLandscapeView.getStageModel().ticker30.onTick.add(tick);
				myTicking = true;
			}
		}
	}
	
	public void clean() {
		int n = myParticles.size();
		for (int i = 0; i < n; i++) {
			DisplayObject p = myParticles.get(i);
			DisplayObjectContainer container = p.parent;
			if (container != null) {
				container.removeChild(p);
				AppLog.log("particle, removed, p=" + p.name);
			}
			else {
				AppLog.log("particle, no parent, p=" + p.name);
			}
		}
		myParticles.clear();
		
		n = myDissolvingParticles.size();
		for (int i = 0; i < n; i++) {
			DisplayObject p = myDissolvingParticles.get(i);
			DisplayObjectContainer container = p.parent;
			if (container != null) {
				container.removeChild(p);
			}
		}
		myDissolvingParticles.clear();
	}
	
	private EventListener tick = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			float dt = myLandscapeView.getStageModel().ticker30.delta;
			int n = myDissolvingParticles.size();
			for (int i = 0; i < n; i++) {
				DisplayObject p = myDissolvingParticles.get(i);
				float alpha = p.getAlpha();
				// With alphaSpeed 0.001 and a delta of 33, alpha drops by 0.033 per tick, so a
				// fully opaque particle vanishes after about 31 ticks.
				alpha -= alphaSpeed * dt;
				if (alpha <= 0) {
					alpha = 0;
					myDissolvingParticles.remove(i);
					DisplayObjectContainer container = p.parent;
					if (container != null) {
						container.removeChild(p);
						// Only containers named PARTICLE_CONTAINER_NAME are removed from their
						// parent when emptied; other parents stay in place.
						if (container.getChildren().size() == 0 && container.name == PARTICLE_CONTAINER_NAME) {
							int index = myContainers.indexOf(container);
							if (index == -1) {
								AppLog.log("container not found");
							}
							container.parent.removeChild(container);
							if (index != -1) myContainers.remove(index);
						}
					}					
					// Steps back after remove(i), so the element shifted into slot i is not
					// skipped.
					n--;
					i--;
				}
				p.setAlpha(alpha);
			}		
			// Unsubscribes once the list is empty; add subscribes again when the next particle is
			// retired.
			if (myDissolvingParticles.size() == 0) {
				myLandscapeView.getStageModel().ticker30.onTick.remove(tick);
				myTicking = false;
			}
		}
	};
	
	private boolean myTicking = false;
	private ArrayList<DisplayObjectContainer> myContainers = new ArrayList<DisplayObjectContainer>();
	private ArrayList<DisplayObject> myParticles = new ArrayList<DisplayObject>();
	private ArrayList<DisplayObject> myDissolvingParticles = new ArrayList<DisplayObject>();
	
	private final EventListener myOnStageModelChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			handleStageModelChange(e);
		}
	};
	public static final String PARTICLE_CONTAINER_NAME = "particleContainer";
	
	public void dispose() {
		myLandscapeView.getStageModel().onChange.remove(myOnStageModelChange);
		if (myTicking) {
			myLandscapeView.getStageModel().ticker30.onTick.remove(tick);
			myTicking = false;
		}
		myLandscapeView = null;
		clean();
		myParticles = null;
		myDissolvingParticles = null;
		myContainers = null;
	}
}
