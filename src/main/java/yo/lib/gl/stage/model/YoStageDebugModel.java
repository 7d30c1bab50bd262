package yo.lib.gl.stage.model;

import core.lib.event.Signal;

public class YoStageDebugModel {

	private int menCounter = 0;

	public Signal onChange = new Signal();

	public int getMenCounter() {
		return menCounter;
	}

	/**
	 * onChange fires only when the value really changes.
	 */
	public void setMenCounter(int v) {
		if (menCounter == v) {
			return;
		}
		menCounter = v;
		onChange.dispatch();
	}
}
