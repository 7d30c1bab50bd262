package yo.lib.mp.model.location.moment

import yo.lib.mp.model.location.LocationDelta

/**
 * What changed in a MomentModel since its last change event.
 */
class MomentModelDelta {
    @JvmField var all = false
    @JvmField var weather = false
    @JvmField var day = false
    /**
     * Null unless the change includes a location change; toString shows only whether it is set.
     */
    @JvmField var locationDelta: LocationDelta? = null

    override fun toString() = "all=$all, weather=$weather, day=$day, locationDelta=${locationDelta != null}"
}
