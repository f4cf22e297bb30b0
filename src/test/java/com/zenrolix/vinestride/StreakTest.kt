/*
 * Unit checks of streakWalk, which walks a list of met or missed days and returns a Streak. They
 * cover how freezes banked by met days cover misses, how an unmet live last day is treated, and
 * how longestSince counts runs relative to an index.
 */
package com.zenrolix.vinestride

import org.junit.Assert.assertEquals
import org.junit.Test

class StreakTest {
    /**
     * Expands (count, met) runs into one flag per day, newest last: days(2 to true, 1 to false)
     * gives [true, true, false].
     */
    private fun days(vararg runs: Pair<Int, Boolean>) = runs.flatMap { (n, hit) -> List(n) { hit } }

    @Test
    fun metDaysBankFreezesThatCoverMisses() {
        assertEquals(Streak(5, 1, 5), streakWalk(days(5 to true)))
        assertEquals(Streak(15, 2, 15), streakWalk(days(15 to true)))
        // A covered miss keeps the run and its count toward the next freeze; the next miss resets.
        assertEquals(Streak(10, 0, 10), streakWalk(days(8 to true, 1 to false, 2 to true, 1 to false)))
        assertEquals(Streak(0, 0, 6), streakWalk(days(6 to true, 2 to false)))
        assertEquals(Streak(0, 0, 4), streakWalk(days(4 to true, 1 to false)))
    }

    @Test
    fun anUnmetLiveDayNeitherExtendsNorBreaks() {
        assertEquals(2, streakWalk(days(2 to true, 1 to false), lastIsLive = true).current)
        assertEquals(0, streakWalk(days(2 to true, 1 to false)).current)
        assertEquals(3, streakWalk(days(3 to true), lastIsLive = true).current)
        // A miss before the live day still breaks.
        assertEquals(0, streakWalk(days(2 to true, 2 to false), lastIsLive = true).current)
    }

    @Test
    fun longestSinceCountsARunThatBeganBeforeTheIndex() {
        val met = days(3 to true, 1 to false, 1 to true)
        // For [met, met, met, miss, met], counting from index 2 still takes the first run whole,
        // giving 3; counting from index 3 takes only the last day, giving 1.
        assertEquals(3, streakWalk(met, sinceIdx = 2).longestSince)
        assertEquals(1, streakWalk(met, sinceIdx = 3).longestSince)
        assertEquals(0, streakWalk(met).longestSince)
    }
}
