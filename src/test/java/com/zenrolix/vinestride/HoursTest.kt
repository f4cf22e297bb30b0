package com.zenrolix.vinestride

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class HoursTest {
    private val utc = ZoneOffset.UTC
    private val day = LocalDate.of(2026, 12, 18)
    private fun at(time: String) = Instant.parse("2026-12-18T${time}:00Z")
    private fun spread(from: Instant, to: Instant, n: Long) = Hours.spread(from, to, n, utc).map { Hours.HOUR_KEY.format(it.first) to it.second }
    private fun raw(origin: String, from: String, to: String, n: Long) = RawSteps(origin, at(from), at(to), n)

    @Test
    fun spreadSplitsByTimeAndKeepsTheSum() {
        val late = Instant.parse("2026-12-17T23:30:00Z")
        assertEquals(listOf("2026-12-17T23" to 5L, "2026-12-18T00" to 5L), spread(late, at("00:30"), 10))
        assertEquals(listOf(4L, 3L), spread(late, at("00:30"), 7).map { it.second })
        // A share that rounds to nothing is left out; an empty span goes whole into its hour.
        assertEquals(listOf("2026-12-18T11" to 1L), spread(at("10:59"), at("12:00"), 1))
        assertEquals(listOf("2026-12-18T10" to 40L), spread(at("10:20"), at("10:20"), 40))
    }

    @Test
    fun bucketTakesTheLargerOriginPerHourWithinTheWindowCappedByTheDay() {
        val records = listOf(
            raw("a", "10:00", "10:30", 300), raw("a", "10:30", "10:50", 200), raw("b", "10:10", "10:40", 400),
            raw("a", "11:00", "11:30", 500),
            raw("b", "11:00", "12:30", 9000), // longer than 65 minutes: not hour evidence
            raw("a", "12:00", "12:10", 0),
            raw("a", "13:00", "13:30", 100), // starts at the window's end
            raw("a", "09:00", "09:30", 50), // before the window's first hour
        )
        fun bucket(total: Long) = Hours.bucket(records, mapOf(day to total), utc, at("10:20"), at("13:00"))
        assertEquals(listOf(HourEntry("2026-12-18T10", 500), HourEntry("2026-12-18T11", 500)), bucket(10_000))
        assertEquals(listOf(125L, 125L), bucket(250).map { it.steps })
        assertEquals(emptyList<HourEntry>(), Hours.capDays(mapOf("2026-12-18T10" to 0L), mapOf(day to 10L)))
        assertEquals(listOf(HourEntry("2026-12-18T10", 50_000)), Hours.capDays(mapOf("2026-12-18T10" to 60_000L), mapOf(day to 99_000L)))
        // Merge keeps the larger value per hour, then scales each day to its own total.
        val merged = Hours.merge(
            listOf(HourEntry("2026-12-17T23", 600)),
            listOf(HourEntry("2026-12-18T00", 400), HourEntry("2026-12-17T23", 100)),
            mapOf(day.minusDays(1) to 300L, day to 1000L),
        )
        assertEquals(listOf(HourEntry("2026-12-17T23", 300), HourEntry("2026-12-18T00", 400)), merged)
    }

    @Test
    fun watchSpreadsGrowthSinceTheLastReading() {
        val t0 = at("10:00").toEpochMilli()
        val min = 60_000L
        val old = Watch(1, "2026-12-17", 9000, mapOf("2026-12-16T10" to 5L, "2026-12-17T22" to 7L))
        // A new date only sets the baseline and keeps hours from the day before on.
        val base = Hours.watch(old, t0, day, 1000, utc)
        assertEquals(Watch(t0, "2026-12-18", 1000, mapOf("2026-12-17T22" to 7L)), base)
        val grown = Hours.watch(Hours.watch(base, t0 + 30 * min, day, 1600, utc), t0 + 90 * min, day, 2600, utc)
        assertEquals(mapOf("2026-12-17T22" to 7L, "2026-12-18T10" to 1100L, "2026-12-18T11" to 500L), grown.hours)
        // No growth: nothing within a minute, then only the time moves.
        assertSame(grown, Hours.watch(grown, grown.at + 30_000, day, 2600, utc))
        assertEquals(grown.copy(at = grown.at + 5 * min), Hours.watch(grown, grown.at + 5 * min, day, 2500, utc))
        // After a gap over 90 minutes, or from an older reading, the growth only moves the baseline.
        assertEquals(Watch(grown.at + 91 * min, "2026-12-18", 3000, grown.hours), Hours.watch(grown, grown.at + 91 * min, day, 3000, utc))
        assertEquals(grown.hours, Hours.watch(grown, grown.at - min, day, 3000, utc).hours)
    }
}
