package com.zenrolix.vinestride

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import java.time.LocalDate

private val TimelineInfo = listOf(
    InfoRow(VIcons.clock, "Pick hour, day, week, month or year"),
    InfoRow(VIcons.star, "Gold bar: best of this page"),
    InfoRow(VIcons.today, "Faint bar: still counting"),
)

/** One walker's steps over time: a level, one window of buckets at a time, paging back and forth. */
@Composable
fun TimelineScreen(app: AppState, walker: GroupWalker) {
    val ctx = LocalContext.current
    var level by rememberSaveable { mutableStateOf(Level.Day) }
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Earliest history day; bounds older pages.
    var firstDay by remember(walker.id) { mutableStateOf<LocalDate?>(null) }
    val today = serverToday()
    val win = remember(level, page) { compareWindow(level, today, page) }
    val (load, reload) = rememberLoad(app, walker.id, level, page) {
        val (from, to) = requestRange(win, today)
        GroupApi.series(ctx, walker.id, level.api, from, to)
    }
    LaunchedEffect(load) { (load as? Load.Ready)?.value?.coverage?.firstDay?.let { firstDay = it } }

    ScreenColumn {
        // Back to where the timeline was opened: the walker's card or the Me tab.
        BackRow { app.page = null }
        TitleRow(walker.name, TimelineInfo)
        // Page offsets mean different spans at each level, so the page resets.
        TabRow(Level.entries, level, Level::label) { level = it; page = 0 }
        PageNav(win.title, hasOlderPage(win, firstDay), page > 0, { page += 1 }) { page -= 1 }
        LoadBox(load, reload) { data -> TimelineBody(win, data, today) }
    }
}

@Composable
private fun TimelineBody(win: Window, data: SeriesData, today: LocalDate) {
    if (startIndex(win, data.coverage?.firstDay) >= win.buckets.size) {
        EmptyIcon(VIcons.clock, "No data this far back")
        return
    }
    val steps = valuesFor(win, data.points)
    val best = bestIndex(steps)
    val live = win.buckets.indexOfFirst { isLive(it, win.level, today) }
    val top = (steps.maxOrNull() ?: 0L).coerceAtLeast(1L) * 1.08f
    val grow = rememberGrow(win.from, win.level, steps.sum())
    val said = "Steps per ${win.level.noun}, ${win.title}: total ${fmt(steps.sum())}" +
        (best?.let { ", best ${win.buckets[it].long} ${fmt(steps[it])}" } ?: "")
    VCard {
        Canvas(Modifier.fillMaxWidth().height(180.dp).clearAndSetSemantics { contentDescription = said }) {
            val n = steps.size
            val gap = (size.width / n * 0.2f).coerceAtMost(6.dp.toPx())
            val barW = (size.width - gap * (n - 1)) / n
            steps.forEachIndexed { i, v ->
                val h = size.height * (v / top) * grow
                val color = when (i) { best -> gold; live -> burgundy.copy(alpha = 0.45f); else -> burgundy }
                drawRoundRect(
                    color, Offset(i * (barW + gap), size.height - h), Size(barW, h),
                    CornerRadius(3.dp.toPx()),
                )
            }
        }
        AxisLabels(win.buckets.map { it.label })
    }
    Row(Modifier.height(IntrinsicSize.Min), Arrangement.spacedBy(8.dp), Alignment.Top) {
        BigTile(fmtShort(steps.sum()), "Total", Modifier.weight(1f), icon = VIcons.today, iconTint = burgundy, unit = "steps")
        BigTile(
            fmtShort(best?.let { steps[it] } ?: 0L), "Best", Modifier.weight(1f), icon = VIcons.star,
            iconTint = goldText, unit = "steps", sub = best?.let { win.buckets[it].long },
        )
    }
}
