/*
 * Unit checks of the chart windows: compareWindow's page titles, spans and buckets per level, and
 * which bucket isLive marks. They also cover requestRange for a past page and the bestIndex and
 * cumulative helpers.
 */
package com.zenrolix.vinestride

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class WindowsTest {
    private val today = LocalDate.of(2026, 12, 18) // a Friday

    /**
     * Titles use the default locale's names, so it is set to US English before each test.
     */
    @Before
    fun english() = Locale.setDefault(Locale.US)

    @Test
    fun windowsNameTheirPagesAndCoverWholeBuckets() {
        assertEquals(listOf("Today", "Yesterday", "Wed 16 Dec"), (0..2).map { compareWindow(Level.Hour, today, it).title })
        // Weeks run Monday to Sunday: two pages back is the whole week before last.
        assertEquals(listOf("This week", "Last week", "30 Nov – 6 Dec"), (0..2).map { compareWindow(Level.Day, today, it).title })
        // Eight whole weeks ending with this week's Sunday; the year is written once unless the
        // span crosses into the next year.
        assertEquals("26 Oct – 20 Dec 2026", compareWindow(Level.Week, today, 0).title)
        assertEquals("16 Nov 2026 – 10 Jan 2027", compareWindow(Level.Week, LocalDate.of(2027, 1, 8), 0).title)
        val leap = compareWindow(Level.Month, LocalDate.of(2028, 6, 1), 0)
        // Month buckets are calendar months, so February's ends on the 29th in a leap year.
        assertEquals(LocalDate.of(2028, 2, 29), leap.buckets[1].end)
        assertEquals(LocalDate.of(2028, 1, 1) to LocalDate.of(2028, 12, 31), leap.from to leap.to)
        val years = compareWindow(Level.Year, today, 0)
        assertEquals("2022 – 2026", years.title)
        assertEquals(LocalDate.of(2022, 1, 1) to LocalDate.of(2026, 12, 31), years.from to years.to)
        // A past window is asked for whole.
        val lastYear = compareWindow(Level.Month, today, 1)
        assertEquals(LocalDate.of(2025, 1, 1) to LocalDate.of(2025, 12, 31), requestRange(lastYear, today))
    }

    @Test
    fun theLiveBucketHoldsTodayOrTheCurrentHour() {
        fun live(level: Level, day: LocalDate = today) = compareWindow(level, day, 0).buckets.map { isLive(it, level, day) }
        // The reference day is a Friday, the fifth of the seven Monday-first buckets.
        assertEquals(listOf(false, false, false, false, true, false, false), live(Level.Day))
        assertEquals(List(7) { false } + true, live(Level.Week))
        assertEquals(List(11) { false } + true, live(Level.Month))
        assertEquals(List(4) { false } + true, live(Level.Year))
        val now = LocalDateTime.now()
        assertEquals(listOf(now.hour), live(Level.Hour, now.toLocalDate()).withIndex().filter { it.value }.map { it.index })
        assertEquals(List(24) { false }, live(Level.Hour, now.toLocalDate().minusDays(1)))
    }

    @Test
    fun bestBucketAndRunningTotal() {
        // Ties go to the first maximum; all zeros or no buckets give null.
        assertEquals(1, bestIndex(listOf(0, 5, 5, 2)))
        assertNull(bestIndex(listOf(0, 0)))
        assertNull(bestIndex(emptyList()))
        assertEquals(listOf(1L, 3L, 6L), cumulative(listOf(1, 2, 3)))
        assertEquals(emptyList<Long>(), cumulative(emptyList()))
    }
}
