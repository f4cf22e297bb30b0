package com.zenrolix.vinestride

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// ---- Today info rows ----
private val TodayInfo = listOf(
    InfoRow(
        VIcons.heart,
        "Steps come from Health Connect"
    ),
    InfoRow(
        VIcons.groups,
        "Group total: everyone's steps today"
    ),
    InfoRow(
        VIcons.clock,
        "Tap Synced to refresh"
    ),
    InfoRow(VIcons.flame, "Streak: days in a row at goal"),
    InfoRow(VIcons.snow, "Snowflake: forgives a missed day"),
    InfoRow(VIcons.check, "Earn one every 5 goal days"),
    InfoRow(VIcons.ranks, "Rank counts steps today"),
)

// Full-size, keyboard-aware, scrolling column with 16.dp padding and spacing.
@Composable
fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // imePadding comes before verticalScroll so the scroll area shrinks above the keyboard. The
    // padding comes after it, so it scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

// Me first, then walkers who have synced; at most 12 distinct ids.
fun lineIds(rows: List<GroupWalker>, meId: Int?): List<Int> =
    (listOfNotNull(meId) + rows.filter { it.lastSyncAt != null }.map { it.id })
        .distinct()
        .take(12)

// ---- Screen: Today ----
@Composable
fun TodayScreen(app: AppState) {
    val ctx = LocalContext.current
    // Remembered per ctx and app, so the same loader is reused across recompositions.
    val loadData: suspend () -> TodayData = remember(ctx, app) {
        {
            val me = GroupApi.summary(ctx)
            val streak = GroupApi.history(ctx, me.userId, 62)
            // Take the goal from the server's history.
            app.goal = streak.goalSteps

            val groups = GroupApi.groups(ctx)
            val group = app.selectedGroup(groups)
            // With no selected group, walkers and lines stay empty and no walker or line calls are
            // made.
            val walkers = group?.let { GroupApi.walkers(ctx, it.id, "today") } ?: emptyList()
            // Today's intraday lines for me and the walkers who have synced.
            val lines = group?.let {
                GroupApi.dayLines(ctx, it.id, lineIds(walkers, me.userId), serverToday())
            }.orEmpty()
            // This flag is true only when at least one group is not the default.
            TodayData(me, streak, group, walkers, groups.any { !it.isDefault }, lines)
        }
    }
    val (load, reload) = rememberLoad(app, arrayOf(app.selectedGroupId), loadData)
    val context = LocalContext.current
    ScreenColumn {
        todayScreenContent(app, load, reload, context, this)
    }
}
