package yo.lib.mp.model.location.season

import rs.lib.mp.time.DateUtil

/**
 * A season's start: a moment within the year (0 when undated) and the season id.
 */
class Season(private val date: Long, val seasonId: String) {
    constructor(other: Season) : this(other.date, other.seasonId)

    /**
     * 0 means undated; toString then writes the id alone, otherwise e.g. "3.20:spring".
     */
    fun getDate(): Long = date

    /** "M.D:id" as in a season map text, or the id alone when undated. */
    override fun toString(): String = if (date == 0L) seasonId else DateUtil.format("M.d", date) + ":" + seasonId
}
