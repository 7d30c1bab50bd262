package rs.lib.mp.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UtilTest {
    @Test
    fun urlParamIsReadFromQuery() {
        val url = "https://x.org/a?id=5&name=Oslo&xid=9"
        assertEquals("5", UrlUtils.getUrlParam(url, "id"))
        assertEquals("Oslo", UrlUtils.getUrlParam(url, "name"))
        assertEquals("9", UrlUtils.getUrlParam(url, "xid"))
        assertNull(UrlUtils.getUrlParam(url, "lang"))
    }

    @Test
    fun numbersFormatWithUsDecimals() {
        assertEquals("3.14", MathUtils.formatDecimal(3.14159f, 2))
        assertEquals("3", MathUtils.formatDecimal(2.6f, 0))
        assertEquals("1.50", StringUtilsKt.format("%.2f", 1.5))
        assertEquals(-0.75f, MathUtils.fractionalPart(-2.75f), 0f)
        assertEquals(90L, DurationKt.create(5_400_000L).minutes)
    }
}
