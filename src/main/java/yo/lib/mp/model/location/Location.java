package yo.lib.mp.model.location;

import rs.lib.mp.Platform;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.thread.ThreadController;
import weather.moment.MomentWeather;

/**
 * The place the stage shows: its info and current weather; each change goes out as a LocationDelta through onChange.
 */
public class Location {
    public final EventSignal<Event> onChange = new EventSignal<>();
    public final MomentWeather weather = new MomentWeather();
    private final ThreadController threadController = Platform.getThreadController();
    private LocationInfo info;

    public LocationInfo getInfo() {
        return info;
    }

    /** Id of the selected place, null before one is selected. */
    public String getCurrentPlace() {
        return info == null ? null : info.getId();
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    /** Switches to another place. */
    public void select(LocationInfo info) {
        // Changes are made only on the thread of this location's controller.
        threadController.checkThread();
        this.info = info;
        LocationDelta delta = new LocationDelta();
        // A switch reports everything as changed, not just the info.
        delta.all = true;
        delta.info = true;
        delta.switched = true;
        onChange.dispatch(new DeltaEvent(Event.CHANGE, delta));
    }

    /** Takes the current weather of the place. */
    public void setWeather(MomentWeather weather) {
        threadController.checkThread();
        // Assigned into the final weather object rather than replacing it; the delta carries that
        // same object.
        this.weather.assign(weather);
        LocationDelta delta = new LocationDelta();
        delta.weather = this.weather;
        onChange.dispatch(new DeltaEvent(Event.CHANGE, delta));
    }
}
