package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.Map;

/**
 * The known locations by id.
 */
public final class Location2Collection {
    private static final Map<String, Location2> map = new HashMap<>();

    private Location2Collection() {
    }

    public static Location2 get(String id) {
        return map.get(id);
    }

    public static Location2 findInfo(String id) {
        return get(id);
    }

    public static void put(Location2 location) {
        map.put(location.getId(), location);
    }
}
