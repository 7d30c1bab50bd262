/*
 * Holds a debug men counter and dispatches onChange whenever setMenCounter stores a different
 * value.
 */
package yo.lib.gl.stage.model;

import rs.lib.mp.event.EventSignal;

public class YoStageDebugModel {

	private int menCounter = 0;

	public EventSignal<Object> onChange = new EventSignal<>();

	public int getMenCounter() {
		return menCounter;
	}

	public void setMenCounter(int v) {
		if (menCounter == v) {
			return;
		}
		menCounter = v;
		onChange.dispatch();
	}
}
