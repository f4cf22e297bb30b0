/*
 * Groups today's summary, history, group and walkers; the derived getters recompute on each
 * access.
 */
package com.zenrolix.vinestride

data class TodayData(
    val summary: TodaySummary,
    val history: WalkerHistory,
    val group: WalkGroup?,
    val rows: List<GroupWalker>,
    val hasFamily: Boolean,
    val lines: Map<Int, DayLine>,
) {
    /**
     * Floored at 1, so a goal of 0 or below reads as 1.
     */
    val goal: Int get() = history.goalSteps.coerceAtLeast(1)
    val meId: Int get() = summary.userId
    val synced: List<GroupWalker> get() = rows.filter { it.lastSyncAt != null }
    val waiting: List<GroupWalker> get() = rows.filter { it.lastSyncAt == null }
}
