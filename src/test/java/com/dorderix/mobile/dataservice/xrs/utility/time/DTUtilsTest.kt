/*
 * Exercises DTUtils' conversions between UTC and local time under a standard and daylight offset
 * pair with a daylight window. It also covers the daily splitting of spans and the parsing of
 * compact and key=value date strings. The offsets are process-wide, so each test saves them first
 * and puts them back after.
 */
package com.dorderix.mobile.dataservice.xrs.utility.time

import com.dorderix.mobileinstaller.host.AndroidHostRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidHostRunner::class)
class DTUtilsTest {
    private lateinit var neutral: TimeOffsets

    private fun dt(text: String) = DTDateTime(text)

    @Before
    fun useEasternOffsets() {
        // Saved here so restoreOffsets can put back what the test changed; other tests in the same
        // JVM read the same offsets.
        neutral = DTUtils.getTimeOffsets()
        // UTC-5 in winter, UTC-4 from 2024-03-10 02:00 EST to 2024-11-03 02:00 EDT.
        DTUtils.setTimeOffsets(-300, dt("2024-03-10 07:00:00"), -240, dt("2024-11-03 06:00:00"))
    }

    @After
    fun restoreOffsets() {
        DTUtils.setTimeOffsets(neutral.stdOffset, neutral.startOfDst, neutral.dstOffset, neutral.endOfDst)
    }

    @Test
    fun toLocalAndFromLocalUseDstOnlyInsideTheWindow() {
        // Outside the window the -300 minute offset applies, so 12:00 UTC is 07:00 local; inside
        // it, -240 gives 08:00; fromLocal undoes each.
        assertEquals("2024-01-15 07:00:00", DTUtils.toLocal(dt("2024-01-15 12:00:00")).toString())
        assertEquals("2024-07-01 08:00:00", DTUtils.toLocal(dt("2024-07-01 12:00:00")).toString())
        assertEquals("2024-01-15 12:00:00", DTUtils.fromLocal(dt("2024-01-15 07:00:00")).toString())
        assertEquals("2024-07-01 12:00:00", DTUtils.fromLocal(dt("2024-07-01 08:00:00")).toString())
    }

    @Test
    fun ambiguousLocalHourIsDstUnlessAskedOtherwise() {
        val repeated = dt("2024-11-03 01:30:00") // occurs at 05:30 UTC (EDT) and again at 06:30 UTC (EST)
        // By default the daylight offset is taken: 01:30 plus four hours is 05:30 UTC; passing
        // false applies standard time, plus five hours.
        assertEquals("2024-11-03 05:30:00", DTUtils.fromLocal(repeated).toString())
        assertEquals("2024-11-03 06:30:00", DTUtils.fromLocal(repeated, false).toString())
    }

    @Test
    fun dayStartIsFoundOnTheLocalClock() {
        // 03:00 UTC is 22:00 of the previous local day; local midnight is 05:00 UTC.
        assertEquals("2024-01-14 05:00:00", DTUtils.getDayStartInUtc(dt("2024-01-15 03:00:00"), 0).toString())
        // 08:00 UTC is 04:00 EDT, before a 06:00 day start, so the day began yesterday at 06:00 EDT.
        assertEquals("2024-06-30 10:00:00", DTUtils.getDayStartInUtc(dt("2024-07-01 08:00:00"), 6).toString())
    }

    @Test
    fun spanAcrossMidnightIsSplitBetweenTheTwoDays() {
        val start = dt("2024-03-05 22:00:00")
        val end = dt("2024-03-06 02:00:00")
        // The four-hour span gives each day two hours, 22:00 to midnight on the first and midnight
        // to 02:00 on the second, 7200 seconds apiece.
        assertEquals(7200, DTUtils.extractDailySeconds(start, end, dt("2024-03-05 00:00:00")))
        assertEquals(7200, DTUtils.extractDailySeconds(start, end, dt("2024-03-06 00:00:00")))
    }

    @Test
    fun compactStringsOfTwelveAndFourteenDigits() {
        // The twelve-digit form with a two-digit year is read as 2024; the fourteen-digit form may
        // put T between date and time; ten digits give null.
        assertEquals("2024-03-05 07:04:09", DTUtils.fromDTCompactString("24-03-05 07:04:09").toString())
        assertEquals("2023-12-31 23:59:58", DTUtils.fromDTCompactString("2023-12-31T23:59:58").toString())
        assertNull(DTUtils.fromDTCompactString("2403050704"))
    }

    @Test
    fun parseValueFindsTheKeyAmongEntriesOrFallsBack() {
        val values = "restart=2020-01-01 00:00:00;start=2024-03-05 07:04:09;end=x"
        val fallback = dt("2000-01-01 00:00:00")
        // The key matches only at the start of an entry, so restart=... is passed over and the
        // start entry's text is parsed.
        assertEquals("2024-03-05 07:04:09", DTUtils.getParseValue(values, "start", fallback).toString())
        assertSame(fallback, DTUtils.getParseValue(values, "stop=", fallback))
    }
}
