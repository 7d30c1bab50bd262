/*
 * Checks how Moment handles gmt, zone and local time, its batched change events, copying and
 * equality, plus date parsing, date ranges, season maps and the day change watcher. utc turns an
 * ISO string ending in Z into epoch milliseconds, so each expected value is written as a UTC
 * instant, and local times are read as if their clock were UTC. Two tests pick a time zone that
 * puts local midnight one second after now and then sleep past it, because the day start they
 * check follows the real clock.
 */
package rs.lib.mp.time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.location.season.SeasonMap

@RunWith(RobolectricTestRunner::class)
class TimeTest {
    private val hour = 3600000L
    private fun utc(s: String) = TimeUtil.fromJson(s)

    @Test
    fun momentKeepsGmtLocalTimeAndZone() {
        val m = Moment()
        assertTrue(m.isLive)
        // A new moment is live, and its gmt is now to within 1 s.
        assertEquals(System.currentTimeMillis().toDouble(), m.gmt.toDouble(), 1000.0)
        m.setTimeZone(2f)
        m.gmt = utc("2020-03-05T23:00:00Z")
        assertFalse(m.isLive)
        // 23:00 GMT + 2 h = 01:00 on the next day; setting gmt ended the live state.
        assertEquals(utc("2020-03-06T01:00:00Z"), m.localTime)
        assertEquals(utc("2020-03-06T00:00:00Z"), m.localDayStart)
        // With the local lock, a zone change keeps the local clock time and moves gmt.
        m.localLock = true
        m.setTimeZone(3f)
        assertEquals(utc("2020-03-06T01:00:00Z"), m.localTime)
        assertEquals(utc("2020-03-05T22:00:00Z"), m.gmt)
        // A day part is kept across a zone change: "day" is 15:00 local.
        m.localLock = false
        m.setLocalDay(utc("2020-07-01T08:00:00Z"))
        // The 08:00 passed in doesn't carry through: with zone +3 still set, 15:00 local is 12:00
        // GMT.
        assertEquals(utc("2020-07-01T12:00:00Z"), m.gmt)
        m.setTimeZone(-1f)
        // 15:00 local, kept at zone -1, is 16:00 GMT.
        assertEquals(utc("2020-07-01T16:00:00Z"), m.gmt)
        m.gmt = 5L
        // A gmt of 5 ms isn't taken, and gmt keeps its previous value.
        assertEquals(utc("2020-07-01T16:00:00Z"), m.gmt)
    }

    @Test
    fun momentBatchesChangeEvents() {
        val m = Moment()
        var events = 0
        m.onChange.addListener(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                events++
            }
        })
        m.gmt = utc("2020-03-05T10:00:00Z")
        m.setTimeZone(5.5f)
        // Setting values fires no event until notifyChange is called.
        assertEquals(0, events)
        assertTrue(m.notifyChange())
        // notifyChange returns true when it sent an event and false when nothing was pending, so
        // the two changes gave one event.
        assertFalse(m.notifyChange())
        assertEquals(1, events)
        // 10:00 + 5.5 h = 15:30 local.
        assertEquals(utc("2020-03-05T15:30:00Z"), m.localTime)
        m.setLive()
        // setLive sends its own event without notifyChange.
        assertEquals(2, events)
        assertTrue(m.isLive)
        assertTrue(m.isToday)
        // The cached day start is today's local midnight at zone +5.5, taken from the current
        // time.
        assertEquals(DateUtil.floorToDay(System.currentTimeMillis() + 5 * hour + hour / 2), m.cachedDayStart)
    }

    @Test
    fun momentAssignCopiesEveryFieldAndKeepsGmtValid() {
        val source = Moment()
        source.setTimeZone(3f)
        source.gmt = utc("2020-03-05T10:00:00Z")
        val copy = Moment()
        copy.localLock = true
        copy.setTimeZone(2f)
        copy.assign(source)
        // copy's local lock and its own zone don't alter what is copied: gmt comes through as
        // 10:00.
        assertEquals(utc("2020-03-05T10:00:00Z"), copy.gmt)
        source.localLock = true
        copy.assign(source)
        // The lock itself is copied too.
        assertTrue(copy.localLock)

        // Equal moments hash alike, whatever their caches hold.
        val a = Moment()
        val b = Moment()
        // Only a has its day start read before the comparison.
        a.cachedDayStart
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())

        // A local hour giving a gmt under a year is skipped and leaves gmt as it was.
        val m = Moment()
        // The zone is 0 here, so gmt equals the local 1 h; hour 12 would put gmt 12 h after the
        // epoch.
        m.setLocalTimeMs(hour)
        m.setLocalRealHour(12f)
        assertEquals(hour, m.gmt)
    }

    @Test
    fun cachedDayStartFollowsLocalMidnight() {
        // A live moment in a zone where local midnight is 1 s away.
        val now = System.currentTimeMillis()
        val m = Moment()
        // Offset in hours that puts local time 1 s before midnight: with now % DAY_MS = 36,000,000
        // (10:00 GMT) it is 49,399,000 / 3,600,000 ≈ 13.72 h, giving 23:59:59 local.
        m.setTimeZone((DateUtil.DAY_MS - 1000 - now % DateUtil.DAY_MS) / 3600000f)
        val today = m.cachedDayStart
        // 2.2 s crosses local midnight with 1.2 s to spare, so the next read gives the following
        // day.
        Thread.sleep(2200)
        assertEquals(today + DateUtil.DAY_MS, m.cachedDayStart)
    }

    @Test
    fun dateParserParsesAndFormats() {
        val c = Platform.createCalendar()
        // An unpadded month and day parse, and formatting pads them.
        assertEquals("2020-03-05", DateParser.INSTANCE.formatDate(DateParser.INSTANCE.parseDate(c, "2020-3-5")))
        DateParser.INSTANCE.parseDateTime(c, "2021-12-31T07:08:09+02:00", null)
        // The +02:00 offset leaves the clock fields as written.
        assertEquals("2021-12-31T07:08:09", DateParser.INSTANCE.formatDateTime(c))
        DateParser.INSTANCE.parseDateTime(c, "2021-01-02", null)
        assertEquals("2021-01-02T00:00:00", DateParser.INSTANCE.formatDateTime(c))
        // A date alone parses to midnight, and the calendar's millis equal that instant in UTC.
        assertEquals(utc("2021-01-02T00:00:00Z"), c.getTimeInMillis())
        // The default calendar is one shared instance.
        assertSame(DateParser.getDefaultCalendar(), DateParser.getDefaultCalendar())
        for (bad in listOf("05.03.2020", "")) {
            try {
                DateParser.INSTANCE.parseDate(c, bad)
                // AssertionError isn't a RuntimeException, so the catch below doesn't swallow it
                // when parsing wrongly succeeds.
                throw AssertionError(bad)
            } catch (e: RuntimeException) {
                assertTrue(e is IllegalArgumentException || e is IllegalStateException)
            }
        }
    }

    @Test
    fun dateRangeContainsWholeDays() {
        val r = DateRange(utc("2020-03-05T10:00:00Z"), utc("2020-03-07T01:00:00Z"))
        // The range covers whole days, from its first bound's day to its last bound's: the 5th
        // from 00:00 through 23:59 on the 7th are in, while the minute before and the 8th are out.
        assertTrue(r.contains(utc("2020-03-05T00:00:00Z")))
        assertTrue(r.contains(utc("2020-03-07T23:59:00Z")))
        assertFalse(r.contains(utc("2020-03-04T23:59:00Z")))
        assertFalse(r.contains(utc("2020-03-08T00:00:00Z")))
    }

    @Test
    fun seasonMapFindsAndPicksSeasons() {
        val map = SeasonMap("12.1:winter/3.1:spring/6.1:summer/9.1:autumn/13:summer/1.1:bogus")
        // Only four entries are kept, ordered by start from spring; the last two in the string are
        // dropped.
        assertEquals(listOf("spring", "summer", "autumn", "winter"), map.seasons.map { it.seasonId })
        assertEquals("3.1:spring/6.1:summer/9.1:autumn/12.1:winter", map.toString())
        assertEquals(1, map.getSeasonIndex(utc("2020-07-15T00:00:00Z")))
        // Winter runs over the year end, so January 15 still gets index 3.
        assertEquals(3, map.getSeasonIndex(utc("2021-01-15T00:00:00Z")))
        assertEquals(3, map.getSeasonIndex(utc("2021-12-01T00:00:00Z")))
        // The nearer neighbour of summer: spring just after the start, autumn later on.
        assertEquals("spring", map.pickSeason(1, utc("2020-05-30T00:00:00Z"))!!.seasonId)
        assertEquals("autumn", map.pickSeason(1, utc("2020-07-01T00:00:00Z"))!!.seasonId)
        // In a map with a single season, index 0 picks that season.
        assertEquals("summer", SeasonMap("summer").pickSeason(0, 0L)!!.seasonId)
    }

    @Test
    fun dayChangeWatcherFiresOnNewLocalDay() {
        // A live moment in a zone where local midnight is 1 s away.
        val now = System.currentTimeMillis()
        val m = Moment()
        m.setTimeZone((DateUtil.DAY_MS - 1000 - now % DateUtil.DAY_MS) / 3600000f)
        val watcher = DayChangeWatcher(m)
        var changes = 0
        watcher.dayChangeEvent.addListener(object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                changes++
            }
        })
        // The timer is due 1 s after local midnight.
        Thread.sleep(2200)
        // The sleep moves the real clock that the moment reads, and idling the looper then runs
        // the watcher's timer.
        ShadowLooper.idleMainLooper(2200, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(1, changes)
        // A fixed moment changes day through its change event only (local noon, then 1 pm).
        m.gmt = DateUtil.localToGmt(utc("2020-03-05T12:00:00Z"), m.timeZone)
        m.notifyChange()
        m.gmt = DateUtil.localToGmt(utc("2020-03-05T13:00:00Z"), m.timeZone)
        m.notifyChange()
        // Noon of a past day is a new day and fires; 1 pm on the same day doesn't, so only one
        // change is added.
        assertEquals(2, changes)
        watcher.dispose()
        m.gmt = utc("2020-03-09T10:00:00Z")
        m.notifyChange()
        // After dispose, a change of day fires nothing.
        assertEquals(2, changes)
    }
}
