/*
 * Fetches a group's walker rows for the chosen range, then the day lines for the ids picked from
 * those rows, and returns both together.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadBoardData(
    context: Context,
    group: WalkGroup,
    meId: Int?,
    range: MutableState<String>,
): BoardData {
    val rows = GroupApi.walkers(context, group.id, range.value)
    val ids = lineIds(rows, meId)
    val lines = GroupApi.dayLines(context, group.id, ids, serverToday())
    return BoardData(rows, lines)
}
