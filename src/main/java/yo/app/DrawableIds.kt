package yo.app

/**
 * Drawables that name a landscape of the catalog (plain placeholder shapes).
 */
object DrawableIds {
    /**
     * Resource ids, plain ints, not loaded drawables.
     */
    @JvmField val station = R.drawable.landscape_station
    @JvmField val ocean = R.drawable.landscape_ocean
}
