/*
 * Builds the group comparison screen, which loads step series for up to twelve members over a
 * paged window of days, weeks, months or years and shows the picked members on one chart.
 * CompareScreen owns the saved level, mode, page and picks, and loads data whenever the group,
 * level or page changes. MemberToggles edits the picked set. CompareBody trims leading empty
 * buckets, draws one styled line per picked member with marker shapes and dash patterns, and lists
 * a ranked readout for the selected bucket. Each member's index in the loaded series picks its
 * marker, dash pattern and spoken shape name, so the avatar badge, the line and the row all match.
 */
package com.zenrolix.vinestride

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Avatar size in dp inside the 56dp toggle circle; the 5dp padding leaves room for the border.
 */
private const val AVATAR_DP = 42
private const val SELECTED_BORDER_DP = 3
private const val UNSELECTED_BORDER_DP = 1
/**
 * Applied only to the avatar of a hidden member, so its marker badge keeps full strength.
 */
private const val HIDDEN_ALPHA = 0.4f
private const val BADGE_DP = 14
private const val BADGE_RIM_DP = 2
private const val DOT_DP = 16
/**
 * Chart canvas height; the y mapping in yf keeps 12dp clear at the top and bottom of it.
 */
private const val CHART_HEIGHT_DP = 220
/**
 * Number of distinct marker shapes and dash patterns. A member's index modulo this picks from
 * DASHES, SHAPE_NAMES and the marker branches, so each of them needs at least this many entries,
 * and member 4 reuses member 0's style.
 */
private const val SHAPES = 4

/**
 * Tab order for the period selector; changing the tab resets the page to 0.
 */
val COMPARE_LEVELS = listOf(Level.Day, Level.Week, Level.Month, Level.Year)

/**
 * Dash on/off lengths in px per member style; entry 0 is null, so the first style draws a solid
 * line with no path effect.
 */
private val DASHES: List<FloatArray?> = listOf(
    null,
    floatArrayOf(18f, 10f),
    floatArrayOf(4f, 9f),
    floatArrayOf(18f, 8f, 4f, 8f),
)

/** Shape names so screen readers can speak a member's marker. */
private val SHAPE_NAMES = listOf("circle", "square", "triangle", "diamond")

/**
 * Legend rows handed to TitleRow for the info popup.
 */
private val CompareInfo = listOf(
    InfoRow(VIcons.groups, "Together: raw steps"),
    InfoRow(VIcons.ranks, "Race: running total"),
    InfoRow(VIcons.info, "Shapes mark each walker"),
    InfoRow(VIcons.clock, "Dashed tail: still counting"),
)

/**
 * Chart values per bucket. Together plots steps as they are, so [100, 200, 50] gives [100.0,
 * 200.0, 50.0]; Race plots cumulative(steps) instead.
 */
fun modeValues(mode: CompareMode, steps: List<Long>): List<Double> = when (mode) {
    CompareMode.Together -> steps.map { it.toDouble() }
    CompareMode.Race -> cumulative(steps).map { it.toDouble() }
}

/**
 * If the deep-link target is loaded, only the viewer (if loaded) and the target are picked. For
 * members [5,7,9,11], meId 7 and with 11, the result is {7,11}; with null it is [7]+[5,7,9,11],
 * deduplicated to [7,5,9], then the first three. Empty members give an empty set.
 */
fun defaultPicks(members: List<Int>, meId: Int?, with: Int?): Set<Int> = when {
    with != null && with in members -> setOfNotNull(meId?.takeIf { it in members }, with)
    else -> (listOfNotNull(meId?.takeIf { it in members }) + members).distinct().take(3).toSet()
}

/** Shortest name per member, growing only where two members share a first name. */
fun shortNames(names: List<String>): List<String> {
    // First word of each name; a name with no space is used whole.
    val firsts = names.map { it.substringBefore(' ') }
    return names.mapIndexed { i, name ->
        if (firsts.count { it == firsts[i] } == 1) {
            // The first name is unique in the list, so it stands alone. Otherwise the first letter
            // of the text after the first space is added: "Ana Ruiz" and "Ana Lee" become "Ana R."
            // and "Ana L.", while a clash with a one-word name keeps plain "Ana".
            firsts[i]
        } else {
            "${firsts[i]}${name.substringAfter(' ', "").firstOrNull()?.let { " $it." } ?: ""}"
        }
    }
}

/** Draws a member's marker shape, centred on [c]; hollow draws an outline. */
private fun DrawScope.marker(index: Int, c: Offset, r: Float, color: Color, hollow: Boolean = false) {
    // A hollow marker is a 2dp outline; otherwise the shape is filled.
    val style = if (hollow) Stroke(2.dp.toPx()) else Fill
    when (index % SHAPES) {
        0 -> drawCircle(color, r, c, style = style)
        // Square with side 2r centred on c.
        1 -> drawRect(
            color,
            topLeft = Offset(c.x - r, c.y - r),
            size = Size(2 * r, 2 * r),
            style = style,
        )
        // Upward triangle: the apex sits 1.2r above the centre, and the base sits r below it and
        // spans 2.2r.
        2 -> drawPath(Path().apply {
            moveTo(c.x, c.y - r * 1.2f)
            lineTo(c.x + r * 1.1f, c.y + r)
            lineTo(c.x - r * 1.1f, c.y + r)
            close()
        }, color, style = style)
        else -> drawPath(Path().apply {
            // Diamond whose four points reach 1.3r from the centre.
            moveTo(c.x, c.y - r * 1.3f)
            lineTo(c.x + r * 1.3f, c.y)
            lineTo(c.x, c.y + r * 1.3f)
            lineTo(c.x - r * 1.3f, c.y)
            close()
        }, color, style = style)
    }
}

/** The marker shape on its own, as a small legend key. */
@Composable
private fun MarkerDot(index: Int, color: Color, dp: Int = DOT_DP) {
    // Semantics are cleared because the enclosing toggle or row already speaks the shape name.
    Canvas(Modifier.size(dp.dp).clearAndSetSemantics { }) {
        // The radius is 0.375 of the smaller side. At 16dp that is 6dp, so the diamond's 1.3r
        // (7.8dp) and the triangle's 1.2r (7.2dp) still fit in the 8dp half-size.
        marker(index, Offset(size.width / 2, size.height / 2), size.minDimension * 0.375f, color)
    }
}

/** Where a window begins to hold this member's days. */
fun startIndex(w: Window, firstDay: LocalDate?): Int {
    // Unknown first day means history covers the whole window.
    if (firstDay == null) return 0
    // First bucket that ends on or after the first day; a bucket that started earlier still counts
    // if it reaches that day.
    val i = w.buckets.indexOfFirst { !it.end.isBefore(firstDay) }
    // If every bucket ends before the first day, returns the bucket count, meaning the member has
    // nothing in this window.
    return if (i < 0) w.buckets.size else i
}

/**
 * Screen entry point; with is an optional member id to compare against, and it is pinned into the
 * load and the default picks.
 */
@Composable
fun CompareScreen(app: AppState, group: WalkGroup, with: Int?) {
    val ctx = LocalContext.current
    var level by rememberSaveable { mutableStateOf(Level.Day) }
    var modeName by rememberSaveable { mutableStateOf(CompareMode.Together.name) }
    // An unknown saved name falls back to Together.
    val mode = CompareMode.entries.firstOrNull { it.name == modeName } ?: CompareMode.Together
    // 0 is the newest window; each older page adds 1.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on the group, so switching groups clears manual picks. null means "use defaultPicks".
    var picks by remember(group.id) { mutableStateOf<Set<Int>?>(null) }
    // Earliest history day among the loaded members; bounds older pages.
    var firstDay by remember(group.id) { mutableStateOf<LocalDate?>(null) }

    val today = serverToday()
    // Recomputed only when the level or page changes, not when today changes within one
    // composition.
    val win = remember(level, page) { compareWindow(level, today, page) }
    val range = remember(win) { requestRange(win, today) }
    // null until the viewer's profile has loaded.
    val myId = (app.me as? Load.Ready)?.value?.id

    // A manual bucket selection is dropped when the level, page or mode changes; null falls back
    // to the last started bucket.
    var selected by remember(level, page, mode) { mutableStateOf<Int?>(null) }

    // Mode is not a key: switching Together/Race reuses the loaded data and recomputes only the
    // values.
    val (load, reload) = rememberLoad(app, group.id, level, page) {
        val ranked = GroupApi.walkers(ctx, group.id, "week")
            .filter { it.lastSyncAt != null }
            .map { it.id }
        // Members who have synced, plus the viewer and the deep-link target,
        // capped at 12.
        val pinned = listOfNotNull(myId, with)
        // Pinned ids come first, so the viewer and the deep-link target survive the cap of 12. The
        // filter keeps synced walkers plus those two even if they have not synced.
        val ids = (pinned + ranked).distinct()
            .filter { it in ranked || it == myId || it == with }.take(12)
        GroupApi.compare(ctx, group.id, level.api, range.first, range.second, ids)
    }
    // Keeps the earliest coverage day seen for this group. A load with no coverage leaves the
    // previous value, and the state resets only when the group changes.
    LaunchedEffect(load) {
        (load as? Load.Ready)?.value?.series
            ?.mapNotNull { it.coverage?.firstDay }?.minOrNull()
            ?.let { firstDay = it }
    }

    ScreenColumn {
        BackRow { app.page = null }
        TitleRow("Compare", CompareInfo)
        // A new level starts again at the newest page.
        TabRow(COMPARE_LEVELS, level, Level::label) { level = it; page = 0 }
        TabRow(CompareMode.entries, mode, CompareMode::label) { modeName = it.name }
        // Whether an older page may exist depends on the earliest known history day.
        val showPrev = hasOlderPage(win, firstDay)
        // Older is page + 1; newer is enabled only when page > 0, so the newest window is the
        // limit.
        PageNav(win.title, showPrev, page > 0, { page += 1 }) { page -= 1 }

        LoadBox(load, reload) { data ->
            // `picks` stays null until someone taps, so the defaults follow the
            // roster: the viewer and the deep-link target, or the first members.
            val roster = data.series.map { it.userId }
            // Picks may hold ids outside this load's roster; CompareBody ignores them because it
            // filters the series.
            val shown = picks ?: defaultPicks(roster, myId, with)
            MemberToggles(data.series, shown) { id ->
                val next = if (id in shown) shown - id else shown + id
                // An empty result is refused, so the last shown member cannot be hidden.
                if (next.isNotEmpty()) picks = next
            }
            CompareBody(win, mode, data, shown, today, selected) { selected = it }
        }
    }
}

/**
 * Avatar toggles as the selector: tap to show or hide a member; a small marker
 * badge ties the avatar to its line, and hidden members get a faint border and
 * a dimmed avatar.
 */
@Composable
private fun MemberToggles(list: List<MemberSeries>, set: Set<Int>, onToggle: (Int) -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // i is the member's index in the full series, the same index CompareBody keeps in Line, so
        // badge and line shapes match.
        list.forEachIndexed { i, m ->
            val on = m.userId in set
            // Falls back to burgundy when the member colour cannot be parsed.
            val lineColor = parseColor(m.color, burgundy)
            Box(
                Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .border(
                        if (on) SELECTED_BORDER_DP.dp else UNSELECTED_BORDER_DP.dp,
                        if (on) lineColor else ink.copy(alpha = 0.16f),
                        CircleShape,
                    )
                    .padding(5.dp)
                    .clickable(role = Role.Checkbox) { onToggle(m.userId) }
                    .semantics {
                        // Reports the toggle state with selected alongside the Checkbox role set
                        // on clickable.
                        selected = on
                        contentDescription = "${m.name}, ${SHAPE_NAMES[i % SHAPES]} marker, " +
                            if (on) "shown" else "hidden"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.alpha(if (on) 1f else HIDDEN_ALPHA), contentAlignment = Alignment.TopStart) {
                    Avatar(m.name, m.color, AVATAR_DP, m.photoUrl)
                }
                // White rimmed disc at the bottom-right corner holding the member's marker shape.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .background(Color.White, CircleShape)
                        .padding(BADGE_RIM_DP.dp),
                    contentAlignment = Alignment.TopStart,
                ) { MarkerDot(i, lineColor, BADGE_DP) }
            }
        }
    }
}

/**
 * win, picks and sel arrive from CompareScreen; onSelect writes the selected bucket index back
 * there.
 */
@Composable
private fun CompareBody(
    winRaw: Window,
    mode: CompareMode,
    data: CompareData,
    set: Set<Int>,
    today: LocalDate,
    sel: Int?,
    onSelect: (Int) -> Unit,
) {
    // Short names are computed over every loaded member, hidden ones included, so the index i from
    // picked lines up with this list.
    val names = shortNames(data.series.map { it.name })
    // Keeps each picked member with its original series index, which drives the marker and dash
    // style.
    val picked = data.series.mapIndexedNotNull { i, m ->
        if (m.userId !in set) return@mapIndexedNotNull null
        i to m
    }
    // Drop the leading buckets before any picked member's history starts, so
    // lines begin at a real first day.
    val start = picked.minOfOrNull { (_, m) ->
        startIndex(winRaw, m.coverage?.firstDay)
    } ?: 0
    // Every picked member starts after this window. With nothing picked, start is 0 and the chart
    // still draws.
    if (start >= winRaw.buckets.size) {
        EmptyIcon(VIcons.clock, "No data this far back")
        return
    }
    // Trims the leading buckets only when at least one must go. For 7 buckets and start 2, the
    // chart shows buckets 2..6 renumbered 0..4.
    val win = if (start in 1 until winRaw.buckets.size) {
        Window(winRaw.level, winRaw.buckets.drop(start), winRaw.title)
    } else {
        winRaw
    }

    // Each line's start is recomputed against the trimmed window and clamped to the last bucket.
    val lines = picked.map { (i, m) ->
        val vals = valuesFor(win, m.points)
        Line(
            i, m, modeValues(mode, vals), vals,
            startIndex(win, m.coverage?.firstDay).coerceAtMost(win.buckets.size - 1),
        )
    }
    val n = win.buckets.size
    // Buckets that have begun by today. A week window whose fifth day is today gives 5, and later
    // buckets are not drawn.
    val past = win.buckets.count { !it.start.isAfter(today) }
    // Index of the still-counting bucket, or null when none is live.
    val live = win.buckets.indexOfFirst { isLive(it, win.level, today) }.takeIf { it >= 0 }
    // Scale only over buckets that have started.
    val top = (lines.maxOfOrNull { l -> l.values.take(past).maxOrNull() ?: 0.0 } ?: 0.0).coerceAtLeast(1.0) * 1.08
    // grow multiplies every plotted height in yf.
    val grow = rememberGrow(win.from, win.level, mode, set, lines.sumOf { it.steps.sum() })
    val chartTitle = "${if (mode == CompareMode.Race) "Running total" else "Raw steps"} per ${win.level.noun}, ${win.title}"
    // Spoken summary per line; the best clause is left out when bestIndex returns null.
    val summary = lines.joinToString(". ") {
        val bi = bestIndex(it.steps)
        "${it.member.name}, ${SHAPE_NAMES[it.index % SHAPES]} marker, goal ${fmt(it.member.goalSteps)} a day: " +
            "total ${fmt(it.steps.sum())} steps" +
            if (bi != null) ", best ${win.buckets[bi].long} ${fmt(it.steps[bi])}" else ""
    }
    val chartDescription = "$chartTitle. $summary"

    // Pills flag blank history before a member's first day and, in the current
    // window, a phone that has not synced lately.
    val firsts = picked.mapNotNull { (_, m) -> m.coverage?.firstDay }.filter { winRaw.from.isBefore(it) }
    // Staleness is flagged only when the window reaches today, and only for the first picked
    // member with a stale age.
    val stale = if (!winRaw.to.isBefore(today)) {
        picked.mapNotNull { (i, m) -> staleAge(m.coverage?.lastSyncAt)?.let { names[i] to it } }.firstOrNull()
    } else {
        null
    }
    if (firsts.isNotEmpty() || stale != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The pill shows the earliest first day among the members that start inside the
            // window.
            firsts.minOrNull()?.let { d -> Pill("Since ${d.format(DateTimeFormatter.ofPattern("d MMM"))}", icon = VIcons.clock, tip = "History starts ${d.format(DateTimeFormatter.ofPattern("d MMMM yyyy"))}. Earlier days are blank, not zero") }
            stale?.let { (who, age) ->
                Pill(
                    "$who $age", icon = VIcons.alert, color = amber,
                    border = amber.copy(alpha = 0.5f),
                    textColor = amber,
                    tip = "$who's phone last synced $age ago. Later steps are missing, not zero",
                )
            }
        }
    }

    val textMeasurer = rememberTextMeasurer()
    VCard {
        // One overlay chart; tap or drag anywhere picks the bucket.
        Box {
            // Gesture handlers are keyed on the bucket count, so they restart when the window
            // length changes.
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(CHART_HEIGHT_DP.dp)
                    .pointerInput(n) { detectTapSelect(onSelect, n) }
                    .pointerInput(n) { detectDragSelect(onSelect, n) }
                    .clearAndSetSemantics { contentDescription = chartDescription },
            ) {
                val pad = 16.dp.toPx()
                // One bucket sits centred. Otherwise buckets spread evenly inside the pads: a
                // width of 300px, a 40px pad and n 5 put i 2 at 40 + 220·2/4 = 150.
                val xf = { i: Int -> if (n == 1) size.width / 2 else pad + (size.width - 2 * pad) * i / (n - 1) }
                // Maps 0 to 12dp above the bottom and top to 12dp below the top edge, scaled by
                // grow.
                fun yf(v: Double) = size.height - 12.dp.toPx() - (size.height - 24.dp.toPx()) * (v / top).toFloat() * grow

                // Defaults to the last started bucket. With past 0 this is -1, clamped to 0.
                val sel = (sel ?: (past - 1)).coerceIn(0, n - 1)
                drawLine(ink.copy(alpha = 0.22f), Offset(xf(sel), 0f), Offset(xf(sel), size.height), 1.dp.toPx())

                lines.forEach { l ->
                    val last = past - 1
                    // Members whose history starts after the last started
                    // bucket draw nothing.
                    if (last < l.start) return@forEach
                    // A partial current bucket is not comparable to the last
                    // completed one: keep history solid and dash only the
                    // partial step.
                    val partialLive = live == last && last > l.start
                    // When the last started bucket is live and is not the line's first, the solid
                    // path stops one bucket earlier.
                    val solidLast = if (partialLive) last - 1 else last
                    val path = Path()
                    if (l.start <= solidLast) {
                        for (i in l.start..solidLast) {
                            // values are indexed by bucket in the trimmed window, so i maps
                            // straight to xf(i).
                            val (x, y) = xf(i) to yf(l.values[i])
                            if (i == l.start) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                    }
                    // Per-member dash pattern from DASHES, so lines differ without colour.
                    val stroke = Stroke(
                        2.5.dp.toPx(),
                        cap = StrokeCap.Round,
                        pathEffect = DASHES[l.index % SHAPES]?.let { PathEffect.dashPathEffect(it) },
                    )
                    drawPath(path, l.color, style = stroke)
                    // Bridges the last solid point to the live point with a finer 5/7 dash.
                    if (partialLive) {
                        drawLine(
                            l.color,
                            Offset(xf(solidLast), yf(l.values[solidLast])),
                            Offset(xf(last), yf(l.values[last])),
                            2.5.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 7f)),
                        )
                    }
                    // Markers on every point only for short windows; otherwise
                    // just the first and the selected point. The live bucket's
                    // marker is hollow.
                    for (i in l.start until last) {
                        // Short windows (14 buckets or fewer) mark every point. The last point is
                        // skipped here because the initials badge covers it.
                        if (n <= 14 || i == l.start || i == sel) marker(
                            l.index, Offset(xf(i), yf(l.values[i])), 4.5.dp.toPx(), l.color,
                            hollow = live != null && i == live,
                        )
                    }
                    // The latest point carries the member's initials in the
                    // line's own colour.
                    val end = Offset(xf(last), yf(l.values[last]))
                    // An 11dp disc behind the initials.
                    drawCircle(l.color, 11.dp.toPx(), end)
                    val badge = textMeasurer.measure(
                        initials(l.member.name),
                        TextStyle(Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold),
                    )
                    // Centres the measured text on the latest point.
                    drawText(badge, topLeft = Offset(end.x - badge.size.width / 2f, end.y - badge.size.height / 2f))
                }
            }
        }
        // Bucket labels under the chart.
        AxisLabels(win.buckets.map { it.label })
    }

    // Ranked readout for the selected bucket, with the change against the
    // previous bucket.
    VCard {
        // The same default as the chart, so the readout and the guide line agree.
        val sel = (sel ?: (past - 1)).coerceIn(0, n - 1)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Steps back one bucket, stopping at 0.
            IconButton(
                { onSelect((sel - 1).coerceAtLeast(0)) },
                Modifier.size(48.dp), // 48dp touch target
                enabled = sel > 0,
            ) {
                Icon(
                    VIcons.back, "Previous",
                    tint = if (sel > 0) burgundy else muted.copy(.4f),
                )
            }
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.CenterHorizontally) {
                Text(if (mode == CompareMode.Race) "Total" else "Steps", color = muted, fontSize = 12.sp)
                // A trailing dot marks the still-counting bucket.
                Text(win.buckets[sel].long + if (sel == live) " ·" else "", fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            IconButton(
                { onSelect((sel + 1).coerceAtMost(n - 1)) },
                Modifier.size(48.dp),
                enabled = sel < n - 1,
            ) {
                Icon(
                    VIcons.chevron, "Next",
                    tint = if (sel < n - 1) burgundy else muted.copy(.4f),
                )
            }
        }
        // Only members whose history has begun by the selected bucket are listed, highest first,
        // so k + 1 is the rank.
        lines.filter { sel >= it.start }.sortedByDescending { it.values[sel] }.forEachIndexed { k, l ->
            val v = l.values[sel]
            // No delta in Race mode or for the still-counting bucket.
            val prev = if (sel > l.start) l.values[sel - 1] else null
            // Percent change against the previous bucket: prev 4000 and v 5000 give 25. Race
            // totals and the live bucket get no delta, and prev ≤ 0 avoids dividing by zero.
            val pct = if (mode == CompareMode.Race || sel == live || prev == null || prev <= 0) null
                else Math.round((v - prev) * 100 / prev).toInt()
            // The row is one utterance: rank, name, value.
            val spoken = "${k + 1}, ${l.member.name}, ${fmt(Math.round(v))} steps"
            // At least 56dp tall, with the children merged into one spoken description.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .semantics(mergeDescendants = true) { contentDescription = spoken },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${k + 1}", Modifier.width(24.dp), muted,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = serif,
                )
                Box(contentAlignment = Alignment.TopStart) {
                    Avatar(l.member.name, l.member.color, 36, l.member.photoUrl)
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .background(Color.White, CircleShape)
                            .padding(1.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { MarkerDot(l.index, l.color, 12) }
                }
                Spacer(Modifier.width(10.dp))
                // Up to seven points ending at the selection and never before the member's start:
                // sel 10 with start 0 uses buckets 4..10, and with start 6 uses 6..10.
                Sparkline(l.values.subList(maxOf(l.start, sel - 6), sel + 1), l.color, Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Delta(pct, null, "%")
                Spacer(Modifier.width(8.dp))
                // Rounded to whole steps to match the spoken value.
                Text(fmt(Math.round(v)), fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = serif, maxLines = 1)
                Spacer(Modifier.width(4.dp))
                Text("steps", color = muted, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
