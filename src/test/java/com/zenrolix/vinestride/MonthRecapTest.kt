/*
 * Runs monthRecap on hand-built day stats for a past month and for the current month. It checks
 * total steps and km, the best day, goal days and the longest streak. The current month counts
 * only up to today.
 */
package com.zenrolix.vinestride

import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MonthRecapTest {
    private val today = LocalDate.of(2026, 12, 18)
    /**
     * Each DayStat gets km = steps / 1000, so 43,000 steps give 43 km.
     */
    private fun stats(vararg days: Pair<LocalDate, Long>) = days.associate { (d, s) -> d to DayStat(d, s, s / 1000.0) }
    /**
     * n consecutive days from a start day, each with the same steps.
     */
    private fun run(from: LocalDate, n: Long, steps: Long = 5000) = (0 until n).map { from.plusDays(it) to steps }.toTypedArray()

    @Test
    fun aPastMonthCountsOnlyItsDaysAndAStreakRunningIntoIt() {
        val days = stats(
            *run(LocalDate.of(2026, 1, 1), 20), // a longer run, long before
            *run(LocalDate.of(2026, 10, 29), 6), // into November; its freeze covers the 4th
            LocalDate.of(2026, 11, 5) to 5000, LocalDate.of(2026, 11, 10) to 5000, LocalDate.of(2026, 11, 11) to 9000, LocalDate.of(2026, 11, 12) to 5000,
            LocalDate.of(2026, 11, 20) to 4000, LocalDate.of(2026, 12, 1) to 50_000,
        )
        val r = monthRecap(days, 5000, YearMonth.of(2026, 11), today)
        // The run has three days inside the month (3 × 5000 = 15,000), and the single days add
        // 5000 + 5000 + 9000 + 5000 + 4000. That makes 43,000; the 50,000-step day falls in the
        // next month.
        assertEquals(43_000L, r.steps)
        assertEquals(43.0, r.km, 1e-9)
        assertEquals(days[LocalDate.of(2026, 11, 11)], r.bestDay)
        // Three run days plus four single days reach 5000; the 4000-step day does not.
        assertEquals(7, r.goalDays)
        // The expected 7 matches the six run days, three of them before the month, plus the fifth
        // day, with the fourth bridged by the freeze. The longer run earlier in the year is not
        // counted.
        assertEquals(7, r.longestStreak)
    }

    @Test
    fun theCurrentMonthStopsAtTodayAndAZeroGoalNeedsAStep() {
        val days = stats(LocalDate.of(2026, 12, 5) to 0, LocalDate.of(2026, 12, 17) to 6000, today to 100, LocalDate.of(2026, 12, 20) to 90_000)
        val r = monthRecap(days, 0, YearMonth.of(2026, 12), today)
        // Counting stops at today: 0 + 6000 + 100. The 90,000-step day after today is left out.
        assertEquals(6100L, r.steps)
        assertEquals(days[LocalDate.of(2026, 12, 17)], r.bestDay)
        // With a zero goal a day still needs at least one step, so the zero-step day does not
        // count, while yesterday and today do.
        assertEquals(2, r.goalDays)
        assertEquals(2, r.longestStreak)
        // A month whose only day has zero steps has no best day.
        assertNull(monthRecap(stats(LocalDate.of(2026, 12, 5) to 0), 5000, YearMonth.of(2026, 12), today).bestDay)
    }
}
