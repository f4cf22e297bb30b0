/*
 * Unit tests for ranking logic, with a fixed Friday as today. GroupWalker rows hold current range
 * totals, and DayLine histories map past days to steps and km. From these the code derives places
 * and place changes, previous windows, family streaks, most-improved lists and personal bests. The
 * helpers build lines from days-ago offsets, so each expected number can be traced to the listed
 * pairs.
 */
package com.zenrolix.vinestride

import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RankLogicTest {
    private val today = LocalDate.of(2026, 12, 18) // a Friday
    private val synced = Instant.parse("2026-12-18T06:00:00Z")
    /**
     * A walker is active only when it has a lastSyncAt; its km is steps / 1000.
     */
    private fun walker(id: Int, steps: Long, goal: Int = 10_000, active: Boolean = true) =
        GroupWalker(id, "W$id", steps, steps / 1000.0, lastSyncAt = synced.takeIf { active }, goalSteps = goal)
    /** A day line from (days ago → steps). */
    private fun line(id: Int, vararg ago: Pair<Int, Long>, goal: Int = 10_000, first: LocalDate? = null) = DayLine(
        id, goal, first, ago.associate { (n, s) -> today.minusDays(n.toLong()) to s },
        ago.associate { (n, s) -> today.minusDays(n.toLong()) to s / 1000.0 },
    )

    @Test
    fun ranksSkipInactiveWalkersAndKeepTiesInOrder() {
        val rows = listOf(walker(1, 9000), walker(2, 12_000), walker(3, 20_000, active = false))
        val lines = mapOf(1 to line(1, 1 to 15_000L), 2 to line(2, 1 to 5000L), 3 to line(3))
        val ranks = buildRanks(rows, lines, "today", Metric.Steps, today, 10_000)
        // Walker 3 is inactive, so only two rank, and 12,000 beats 9,000.
        assertEquals(listOf(2 to 1, 1 to 2), ranks.map { it.walker.id to it.rank })
        // Yesterday 1 led, so 2 climbed one place; the leader's gap is its lead.
        assertEquals(listOf(1, -1), ranks.map { it.change })
        // Walker 1 trails by 3,000, and the leader's gap is its lead over second place, also
        // 3,000.
        assertEquals(listOf(3000.0, 3000.0), ranks.map { it.gapToAbove })
        // Without a day line for every active walker there are no previous places.
        assertEquals(listOf(null, null), buildRanks(rows, mapOf(1 to line(1)), "today", Metric.Steps, today, 10_000).map { it.prevRank })
        // Fair: 8,000 of 8,000 ties 10,000 of 10,000; the tie keeps the input order.
        val fair = buildRanks(listOf(walker(1, 8000, 8000), walker(2, 10_000)), emptyMap(), "today", Metric.Fair, today, 10_000)
        assertEquals(listOf(1 to 100.0, 2 to 100.0), fair.map { it.walker.id to it.value })
    }

    @Test
    fun previousWindowsShiftEachRange() {
        val w = walker(1, 7000)
        val l = line(1, 0 to 1000L, 1 to 2000L, 7 to 3000L, first = today.minusDays(10))
        // Week is a rolling seven days shifted back by one: 7000 − 1000 today + 3000 from seven
        // days ago = 9000, over 7 days.
        assertEquals(Triple(9000L, 9.0, 7), previousWindow("week", today, w, l))
        // Month runs up to yesterday: 7000 − 1000 = 6000 over the 17 earlier days. On the first of
        // the month there is no earlier window.
        assertEquals(Triple(6000L, 6.0, 17), previousWindow("month", today, w, l))
        assertNull(previousWindow("month", LocalDate.of(2026, 12, 1), w, l))
        // Year works the same way, over the 351 earlier days of this year, with nothing on its
        // first day.
        assertEquals(Triple(6000L, 6.0, 351), previousWindow("year", today, w, l))
        assertNull(previousWindow("year", LocalDate.of(2027, 1, 1), w, l))
        // The previous window for today is yesterday alone.
        assertEquals(Triple(2000L, 2.0, 1), previousWindow("today", today, w, l))
        // All time covers the 10 days from the first day up to yesterday. There is none when the
        // first day is today or unknown, or when there is no line at all.
        assertEquals(Triple(6000L, 6.0, 10), previousWindow("all", today, w, l))
        assertNull(previousWindow("all", today, w, l.copy(firstDay = today)))
        assertNull(previousWindow("all", today, w, l.copy(firstDay = null)))
        assertNull(previousWindow("today", today, w, null))
    }

    @Test
    fun placeChangeAndFamilyStreak() {
        val rows = listOf(walker(1, 5000), walker(2, 8000), walker(3, 9000), walker(4, 1, active = false))
        val lines = mapOf(1 to line(1, 1 to 7000L), 2 to line(2, 1 to 6000L), 3 to line(3, 1 to 100L))
        // Place 3 yesterday, 1 now: up two; place 1 yesterday, 3 now: down two.
        assertEquals(2, placeChange(rows, lines, 3, today))
        assertEquals(-2, placeChange(rows, lines, 1, today))
        // An inactive walker, or a missing line for any active walker, gives no change.
        assertNull(placeChange(rows, lines, 4, today))
        assertNull(placeChange(rows, lines - 2, 3, today))

        val a = line(1, 1 to 5000L, 2 to 4000L, goal = 5000)
        val b = line(2, 0 to 0L, 2 to 99_999L, 3 to 7000L, goal = 0)
        // Today unmet doesn't break; a zero goal never counts, so the run stops two days back.
        assertEquals(1, familyStreak(listOf(a, b), today))
        // Once a meets its goal today, today joins the run, making 2.
        assertEquals(2, familyStreak(listOf(a.copy(steps = a.steps + (today to 5000L)), b), today))
        val always = DayLine(5, 1, null, (0L..99L).associate { today.minusDays(it) to 1L }, emptyMap())
        // Even with 100 goal days in a row, the streak reads 60, so it counts back no further than
        // that.
        assertEquals(60, familyStreak(listOf(always), today))
    }

    @Test
    fun mostImprovedComparesTheSameWeekdaysAndPersonalBestNeedsHistory() {
        // Mon 14th to Fri 18th against Mon 7th to Fri 11th.
        val rows = (1..5).map { walker(it, 0, active = it != 5) }
        val lines = mapOf(
            1 to line(1, 0 to 4000L, 7 to 3000L),
            2 to line(2, 0 to 5000L, 7 to 900L),
            3 to line(3, 0 to 1000L, 7 to 3000L),
            4 to line(4, 0 to 3000L, 7 to 2000L, 6 to 10_000L),
            5 to line(5, 0 to 9000L, 7 to 1000L),
        )
        // Only day 0 and day 7 fall on the compared weekdays. Walker 4 rises 2000→3000 (+50) and
        // walker 1 rises 3000→4000 (33, rounded down). Walker 4's 10,000 from last Saturday is
        // outside the comparison. Walker 2 is left out despite its rise, walker 3 fell, and walker
        // 5 is inactive.
        assertEquals(listOf(4 to 50, 1 to 33), mostImproved(rows, lines, today).map { it.walker.id to it.percent })
        assertEquals(listOf(4), mostImproved(rows, lines, today, top = 1).map { it.walker.id })

        val week = (1..7).map { it to 5000L }.toTypedArray()
        // Today must beat every earlier day strictly, and a tie fails. Only six earlier days is
        // not enough history.
        assertTrue(isPersonalBest("today", today, line(1, 0 to 5001L, *week)))
        assertFalse(isPersonalBest("today", today, line(1, 0 to 5000L, *week)))
        assertFalse(isPersonalBest("today", today, line(1, 0 to 9000L, *week.sliceArray(0..5))))
        val fortnight = (1..13).map { it to 1000L }.toTypedArray()
        // Days back to 13 let the week pass; with 12 days the week fails, and a month fails with
        // only this much history.
        assertTrue(isPersonalBest("week", today, line(1, 0 to 2000L, *fortnight)))
        assertFalse(isPersonalBest("week", today, line(1, 0 to 2000L, *fortnight.sliceArray(0..11))))
        assertFalse(isPersonalBest("month", today, line(1, 0 to 90_000L, *fortnight)))
    }
}
