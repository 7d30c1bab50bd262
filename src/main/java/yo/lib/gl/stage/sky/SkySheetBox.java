/*
 * Paints the sky gradient as up to three stacked quads, each blending from one gradient stop's
 * color to the next. It listens to model changes only while on stage. Each change shows or hides
 * the quads by the light fade and, when shown, invalidates so that doValidate rebuilds them from
 * the model's gradient.
 */
package yo.lib.gl.stage.sky;

import java.util.ArrayList;

import kit.base.glthread.display.GlContainer;
import kit.base.graphics.Quad;
import kit.base.color.gradient.GradientStop;

import rs.lib.mp.atlas.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.stage.sky.model.SkyModel;

public class SkySheetBox extends GlContainer {
	private DisplayObjectContainer myContainer;
	private Quad[] myQuads;
	private final SkyModel mySkyModel;

	public SkySheetBox(SkyModel skyModel) {
		mySkyModel = skyModel;
		myContainer = new DisplayObjectContainer();
		addChild(myContainer);
		// The quads take the box's size at construction, and doValidate later sets their real
		// sizes.
		float w = getWidth();
		float h = getHeight();

		// doValidate needs the gradient to have between one and four stops, since three quads
		// cover at most four stops.
		myQuads = new Quad[3];
		for (int i = 0; i < 3; i++) {
			Quad q = new Quad();
			q.name = "quad_" + i;
			q.setWidth(w);
			q.setHeight(h);
			myQuads[i] = q;
			myContainer.addChild(q);
		}
	}

	private EventListener<Event> onSkyChange = onSkyModelChanged();

	private EventListener<Event> onSkyModelChanged() {
		return new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				onSkyModelChanged(e);
			}
		};
	}

	private void onSkyModelChanged(Event e) {
		update();
	}

	private void update() {
		// The quads are hidden only when the fade is exactly 1, and also while content is hidden.
		boolean isVisible = mySkyModel.stageModel.light.getFade() != 1;
		isVisible = isVisible && isContentVisible();
		myContainer.setVisible(isVisible);
		if (isVisible) {
			invalidate();
		}
	}

	@Override
	protected void doContentVisible(boolean isContentVisible) {
		if (!isContentVisible) return;
		update();
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();
		mySkyModel.onChange.add(onSkyChange);
	}

	@Override
	public void doStageRemoved() {
		mySkyModel.onChange.remove(onSkyChange);
		super.doStageRemoved();
	}

	@Override
	protected void doValidate() {
		float h = getHeight();

		ArrayList<GradientStop> stops = mySkyModel.getGradient();
		int n = stops.size();
		// Stop 0 gives the top color, and each later stop ends one band.
		int color1 = stops.get(0).color;

		float y = 0;
		for (int i = 1; i < n; i++) {
			GradientStop stop = stops.get(i);
			Quad q = myQuads[i - 1];
			q.setVisible(true);

			int color2 = stop.color;
			q.setVertexColor(0, color1);
			q.setVertexColor(1, color1);
			q.setVertexColor(2, color2);
			q.setVertexColor(3, color2);

			q.setX(0);
			q.setY(y);

			q.setWidth(Math.round(getWidth()));
			// Stop positions run from 0 to 255 over the height. With h=400 and stops at 0, 128 and
			// 255, band one ends at floor(400*128/255)=200, giving a height of 200, and band two
			// ends at 400, also a height of 200.
			float qh = (int) Math.floor(h * stop.position / 255f) - y;

			q.setHeight(Math.round(qh));
			// y advances by the rounded height, so the bands meet with no gaps.
			y += q.getHeight();

			color1 = stop.color;
		}

		// Unused quads are hidden, so with two stops quad 0 is used and quads 1 and 2 are hidden.
		for (int i = n - 1; i < myQuads.length; i++) {
			myQuads[i].setVisible(false);
		}
	}

}
