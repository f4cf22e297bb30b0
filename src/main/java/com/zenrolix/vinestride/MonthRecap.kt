package com.zenrolix.vinestride

import java.time.YearMonth

/**
 * bestDay is nullable, so a recap may have no best day.
 */
data class MonthRecap(
    val month: YearMonth,
    val steps: Long,
    val km: Double,
    val bestDay: DayStat?,
    val goalDays: Int,
    val longestStreak: Int
)
