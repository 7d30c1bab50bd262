package yo.lib.mp.model.location;

/**
 * What changed in a Location: everything, its info, a switch to another place, or its weather (non-null).
 */
public class LocationDelta {
    public boolean all;
    public boolean info;
    public boolean switched;
    /**
     * Set only by setWeather, to the location's own MomentWeather.
     */
    public Object weather;
}
