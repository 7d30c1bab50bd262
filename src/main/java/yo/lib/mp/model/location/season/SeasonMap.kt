/*
 * Holds a yearly sequence of seasons, each starting on a month and day, and answers which season
 * applies at a moment. parse() fills seasons from slash-separated month.day:seasonId items.
 * getSeasonIndex() finds the season whose start the date most recently passed, wrapping to the
 * last one, and caches the answer per formatted date. pickSeason() then chooses between the
 * neighbours of a given index by which start is nearer in days.
 */
package yo.lib.mp.model.location.season

import java.util.Calendar
import rs.lib.mp.Log
import rs.lib.mp.Log2
import rs.lib.mp.ValueCache
import rs.lib.mp.time.DateParser
import rs.lib.mp.time.TimeFormat
import rs.lib.mp.time.TimeUtil

/**
 * Kept so that copy() can rebuild the map by parsing it again.
 */
class SeasonMap(private val source: String?) {
    private var cache: ValueCache? = null
    val seasons: MutableList<Season> = ArrayList()
    private var label: String? = null

    init {
        if (source != null) {
            parse(source)
        }
    }

    /**
     * Walks seasons in stored order and stops at the first start the moment comes before; the
     * season just before it applies, and index -1 wraps to the last. Example with starts in March,
     * June, September and December: a January moment stops at 0 and gives 3, and a July moment
     * stops at 2 and gives 1. A moment past every start gives 3.
     */
    private fun findSeasonIndex(moment: Long): Float {
        if (seasons.isEmpty()) {
            Log2.i("SeasonMap.findSeasonIndex(), season sequence is empty")
            return Float.NaN
        }
        val n = seasons.size
        var i = 0
        while (i < n) {
            val e = seasons[i]
            val compareResult = TimeUtil.compare(moment, e.getDate(), false)
            if (compareResult < 0) {
                i--
                val result = (i + seasons.size) % seasons.size
                return result.toFloat()
            }
            i++
        }
        return (seasons.size - 1).toFloat()
    }

    /**
     * Rebuilds from the constructor text, so seasons changed by later parse() calls or direct
     * edits are not carried over.
     */
    fun copy(): SeasonMap {
        return SeasonMap(source)
    }

    /**
     * Returns a new Season for either the season before or the season after seasonIndex, whichever
     * start is fewer days from localTime; ties go to the later one. One season yields that season,
     * and two always yield the previous one.
     */
    fun pickSeason(seasonIndex: Int, localTime: Long): Season? {
        var nextMonth: Int
        var nextDay: Int
        var prevDelta: Long
        var nextDelta: Long
        val sequence = seasons
        if (sequence.isEmpty()) {
            Log2.i("season sequence is empty")
            return null
        }
        if (sequence.size == 1) return Season(sequence[seasonIndex])
        val prevSeason = Season(sequence[(seasonIndex - 1 + sequence.size)%sequence.size])
        if (sequence.size == 2) return prevSeason
        val nextSeason = Season(sequence[(seasonIndex + 1)%sequence.size])
        val converter = DateParser.getDefaultCalendar()
        // The previous season is placed in localTime's year using only its month and keeping
        // localTime's day; a negative count moves it one year back. Counts outside 0..366 are only
        // logged.
        converter.setTimeInMillis(prevSeason.getDate())
        val prevMonth = converter.get(Calendar.MONTH)
        converter.setTimeInMillis(nextSeason.getDate())
        nextDay = converter.get(Calendar.DAY_OF_MONTH)
        nextMonth = converter.get(Calendar.MONTH)
        converter.setTimeInMillis(localTime)
        converter.set(Calendar.MONTH, prevMonth)
        prevDelta = TimeUtil.deltaDays(localTime, converter.getTimeInMillis())
        if (prevDelta < 0) {
            converter.set(Calendar.YEAR, converter.get(Calendar.YEAR) - 1)
            prevDelta = TimeUtil.deltaDays(localTime, converter.getTimeInMillis())

        }
        if (prevDelta < 0 || prevDelta > 366) {
            Log.error(IllegalStateException("unexpected prevDelta value, prevDelta=" + prevDelta))
        }
        // The next season uses both month and day, starting from whatever year the converter
        // holds; a negative count moves it one year forward.
        converter.set(Calendar.MONTH, nextMonth)
        converter.set(Calendar.DAY_OF_MONTH, nextDay)
        nextDelta = TimeUtil.deltaDays(converter.getTimeInMillis(), localTime)
        if (nextDelta < 0) {
            converter.set(Calendar.YEAR, converter.get(Calendar.YEAR) + 1)
            nextDelta = TimeUtil.deltaDays(converter.getTimeInMillis(), localTime)
        }
        if (nextDelta < 0 || nextDelta > 366) {
            Log2.i("unexpected nextDelta value, nextDelta=" + nextDelta)
        }
        return if (prevDelta < nextDelta) prevSeason else nextSeason
    }

    /**
     * A cache miss reads as NaN and triggers a search, and the cache is emptied once it holds more
     * than two entries. An empty season list gives NaN, which toInt() turns into 0.
     */
    fun getSeasonIndex(moment: Long): Int {
        var cache1 = cache
        if (cache1 == null) {
            cache1 = ValueCache(2)
            cache = cache1
        }
        val key = checkNotNull(TimeUtil.formatDate(moment))
        var v = cache1.get(key) as? Float
        var index = (v?: Float.NaN).toFloat()
        if (index.isNaN()) {
            index = findSeasonIndex(moment)
            if (cache1.size() > 2) {
                cache1.clear()
            }
            cache1.put(key, index)
        }
        return index.toInt()
    }

    /**
     * Each item needs month.day before a colon and a known season id after it. Malformed items are
     * logged and skipped by breaking out of the single-pass do-while. A lone item without a colon
     * becomes a bare id with date 0.
     */
    fun parse(text: String) {
        seasons.clear()
        var spacePos: Int
        val list = text.split("/".toRegex())
        var insertIndex = 0
        var lastDate = 0L
        var i = 0
        var n = list.size
        while (i < n) {
            var t: String = list[i]
            spacePos = t.indexOf(":")
            do {
                if (spacePos == -1) {
                    if (list.size == 1) {
                        spacePos = 0
                    } else {
                        Log2.i("format error, column is missing, titem  " + t)
                        break
                    }
                }
                var tdate: String? = null
                if (spacePos != 0) {
                    tdate = t.substring(0, spacePos)
                }
                if (spacePos != 0) {
                    t = t.substring(spacePos + 1)
                }
                if (!isValidSeasonId(t)) {
                    Log2.i("seasonId is invalid, value: " + t)
                    break
                }
                if (tdate != null) {
                    spacePos = tdate.indexOf(".")
                    if (spacePos == -1) {
                        Log2.i("format error, dot is missing, tdate  " + tdate)
                        break
                    }
                    var month: Int
                    var day: Int
                    try {
                        month = tdate.substring(0, spacePos).toInt()
                        day = tdate.substring(spacePos + 1).toInt()
                    } catch (e: NumberFormatException) {
                        Log2.i("date format error, tdate  " + tdate)
                        break
                    }
                    // Season start as a moment within the year 2013
                    val millis = (TimeFormat.monthStartDay(month, 2013) + (day - 1)) * 86400000L + 1356998400891L + 7200000L
                    val s = Season(millis, t)
                    // The first dated item goes to index 0. After that, when deltaDays(lastDate,
                    // millis) is zero or more, the insert point steps back and the new season
                    // lands in front of the previous one; otherwise it lands after it. For
                    // example, two items where the second hits this case end up in reverse order.
                    if (lastDate != 0L && TimeUtil.deltaDays(lastDate, millis) >= 0L) {
                        insertIndex--
                    }
                    seasons.add(insertIndex, s)
                    insertIndex++
                    lastDate = millis
                } else {
                    seasons.add(Season(0, t))
                }
            } while (false)
            i++
        }
    }

    override fun toString(): String {
        val b = StringBuilder()
        val t = label
        if (t != null) {
            b.append(t)
            b.append(", ")
        }
        for (e in seasons) {
            // A separator is added whenever the builder already holds text, including right after
            // the label.
            if (b.length > 0) b.append("/")
            b.append(e.toString())
        }
        return b.toString()
    }

    companion object {
        @JvmField
        val seasonIds = ArrayList<String>()
        @JvmField
        val seasonNames = HashMap<String, String>()

        init {
            seasonIds.add("winter")
            seasonIds.add("spring")
            seasonIds.add("summer")
            seasonIds.add("autumn")
            seasonIds.add("naked")

            seasonNames["winter"] = "Winter"
            seasonNames["spring"] = "Spring"
            seasonNames["summer"] = "Summer"
            seasonNames["autumn"] = "Autumn"
            seasonNames["naked"] = "Naked"
        }

        /**
         * Requires an exact, case-sensitive match against seasonIds.
         */
        fun isValidSeasonId(seasonId: String): Boolean {
            return seasonIds.contains(seasonId)
        }
    }
}
