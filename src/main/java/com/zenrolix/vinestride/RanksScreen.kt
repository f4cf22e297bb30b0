package com.zenrolix.vinestride

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val RANGES = listOf("today", "week", "month", "year", "all")

private val RanksInfo = listOf(
    InfoRow(VIcons.ranks, "Arrow: places since the last period"),
    InfoRow(VIcons.today, "Ring: share of the goal"),
    InfoRow(VIcons.flame, "Flame: goal-day streak"),
    InfoRow(VIcons.star, "Star: personal best"),
    InfoRow(VIcons.check, "Fair: percent of own goal"),
)

/** The selected group's board for a range and metric, ranked by RankLogic, with the week's climbers. */
@Composable
fun RanksScreen(app: AppState) {
    val ctx = LocalContext.current
    val range = rememberSaveable { mutableStateOf("today") }
    var metric by rememberSaveable { mutableStateOf(Metric.Steps) }
    val myId = (app.me as? Load.Ready)?.value?.id
    ScreenColumn {
        TitleRow("Ranks", RanksInfo)
        LoadBox(app.groups, app::reload) { list ->
            val group = app.selectedGroup(list)
            if (group == null) {
                EmptyIcon(VIcons.groups, "No group yet", "Groups") { app.tab = Tab.Groups }
            } else {
                Text(group.name, style = MaterialTheme.typography.titleLarge, maxLines = 1)
                TabRow(RANGES, range.value, { it.replaceFirstChar(Char::titlecase) }) { range.value = it }
                TabRow(Metric.entries, metric, Metric::label) { metric = it }
                val (load, reload) = rememberLoad(app, group.id, range.value) {
                    loadBoardData(ctx, group, myId, range)
                }
                LoadBox(load, reload) { data -> RanksBody(app, group, data, range.value, metric, myId) }
            }
        }
    }
}

@Composable
private fun RanksBody(app: AppState, group: WalkGroup, data: BoardData, range: String, metric: Metric, myId: Int?) {
    val today = serverToday()
    val rows = buildRanks(data.rows, data.lines, range, metric, today, app.goal ?: 10_000)
    if (rows.isEmpty()) {
        EmptyIcon(VIcons.share, "Nobody has synced yet", "Share link") { app.inviteGroup = group }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { RankCard(it, metric, it.walker.id == myId) { app.openWalker(it.walker) } }
    }
    val climbers = mostImproved(data.rows, data.lines, today)
    if (climbers.isNotEmpty()) VCard {
        Text("Most improved this week", style = MaterialTheme.typography.titleMedium)
        climbers.forEach { c ->
            Surface(onClick = { app.openWalker(c.walker) }, color = Color.Transparent) {
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(c.walker.name, c.walker.color, 32, c.walker.photoUrl)
                    Text(c.walker.name, Modifier.weight(1f).padding(horizontal = 10.dp), maxLines = 1)
                    Delta(c.percent, suffix = "%")
                }
            }
        }
    }
}

/** One ranked walker: place and change, goal ring, value, streak, best, last seven days and the gap. */
@Composable
private fun RankCard(r: RankRow, metric: Metric, me: Boolean, onClick: () -> Unit) {
    val w = r.walker
    val lineColor = parseColor(w.color, burgundy)
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        color = if (me) meHighlight else Color.White,
        border = BorderStroke(1.dp, hairline),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(12.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${r.rank}", color = burgundy, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = serif)
                Delta(r.change)
            }
            GoalRing(
                pct = r.goalFraction,
                size = 50.dp,
                strokeWidth = 5.dp,
                trackColor = burgundy.copy(alpha = 0.12f),
                fillColor = if (r.goalFraction >= 1f) gold else burgundy,
                descriptionText = "${(r.goalFraction * 100).toInt()} percent of goal",
            ) { Avatar(w.name, w.color, 38, w.photoUrl) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (me) "You" else w.name, Modifier.weight(1f, fill = false),
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    if (r.pb) Icon(VIcons.star, "Personal best", Modifier.padding(start = 4.dp).size(16.dp), tint = gold)
                }
                Text(fmtWithUnit(metric, r.value), fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = serif)
                // The leader's gap is the lead over second place; everyone else's is the gap to the place above.
                r.gapToAbove?.let {
                    Text(
                        if (r.rank == 1) "+${fmtWithUnit(metric, it)} ahead" else "${fmtWithUnit(metric, it)} behind",
                        color = muted, fontSize = 12.sp, maxLines = 1,
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                StreakChip(r.streak, r.freezes)
                r.spark?.let { Sparkline(it, lineColor, Modifier.width(64.dp)) }
            }
        }
    }
}
