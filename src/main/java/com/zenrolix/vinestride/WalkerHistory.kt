/*
 * Holds one walker's profile, daily stats keyed by date, streak counts and goals, with goalKm
 * defaulting to 10.0.
 */
package com.zenrolix.vinestride

import java.time.Instant
import java.time.LocalDate

data class WalkerHistory(
    val user: WalkProfile,
    val goalSteps: Int,
    val days: Map<LocalDate, DayStat>,
    val streakDays: Int,
    val lastSyncAt: Instant?,
    val goalKm: Double = 10.0,
    val longestStreakDays: Int = 0,
    val bestWeekSteps: Long = 0L,
    val streakFreezes: Int = 0,
)
