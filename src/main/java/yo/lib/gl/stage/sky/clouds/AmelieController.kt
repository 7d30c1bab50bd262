package yo.lib.gl.stage.sky.clouds

/**
 * The "amelie" event: fills the whole sky with clouds, evenly across its width.
 */
class AmelieController(private val clouds: CumulusClouds) {
    fun spawnInAll() {
        // Twenty clouds at 0, w/20, …, 19w/20; the next update trims them to the cover's count.
        val n = CumulusClouds.MAX_COUNT * 2
        repeat(n) { clouds.spawn(it * clouds.sky.model.width / n) }
    }
}
