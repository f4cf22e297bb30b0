/*
 * Bundles a today summary, walker history and an optional bestWeek value.
 */
package com.zenrolix.vinestride

data class MeData(
    val summary: TodaySummary,
    val history: WalkerHistory,
    val bestWeek: Long?
)
