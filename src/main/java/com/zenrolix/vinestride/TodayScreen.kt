/*
 * Builds the Today screen in Compose. TodayScreen fetches the user's summary and history, the
 * groups, the selected group's walkers and their intraday lines through GroupApi, and packs them
 * into a TodayData. TodayContent then renders that data inside LoadBox as the hero card, family
 * section, week card and harvest card. All composables share one AppState: they read fields such
 * as live, syncing, syncError and canSync, and they write goal, selectedGroupId, tab, page and
 * inviteGroup. The fetches must run in order, because the summary supplies the user id and the
 * chosen group decides which walkers and lines are requested.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    // Modifier order matters here. imePadding comes before verticalScroll, so the keyboard shrinks
    // the scroll viewport instead of covering content. padding comes after it, so the 16.dp inset
    // scrolls with the content.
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
    // The loader is remembered against ctx and app, so the same lambda instance is handed to
    // rememberLoad until one of them changes.
    val loadData: suspend () -> TodayData = remember(ctx, app) {
        {
            // The summary comes first because its userId is needed both for the history request
            // and by lineIds.
            val me = GroupApi.summary(ctx)
            // History is fetched before anything group-related, because it sets app.goal and later
            // feeds WeekCard's complete weeks and the month-to-date kilometres.
            val history = GroupApi.history(ctx, me.userId, 62)
            // Take the goal from the server's history.
            app.goal = history.goalSteps

            val groups = GroupApi.groups(ctx)
            // The group is picked from the freshly fetched list, so a stale selectedGroupId can
            // resolve to null. In that case the walker and line requests below are skipped.
            val group = app.selectedGroup(groups)
            // With no group there is no walkers call, and the list is empty.
            val walkers = group?.let { GroupApi.walkers(ctx, it.id, "today") } ?: emptyList()
            // Today's intraday lines for me and the walkers who have synced.
            val lines = group?.let {
                // lineIds puts the user first and keeps only walkers with a lastSyncAt, capped at
                // 12 ids. Walkers who never synced therefore get no line.
                GroupApi.dayLines(ctx, it.id, lineIds(walkers, me.userId), serverToday())
            }.orEmpty()
            // hasFamily is true only when at least one group is not the default one. That flag
            // alone decides whether the "+ Group" pill appears.
            TodayData(me, history, group, walkers, groups.any { !it.isDefault }, lines)
        }
    }
    // selectedGroupId is passed along with app, and reload becomes the retry action for LoadBox.
    // Picking another group in GroupChip or RankChip changes that id.
    val (load, reload) = rememberLoad(app, app.selectedGroupId, block = loadData)
    ScreenColumn {
        TodayContent(app, load, reload, ctx)
    }
}

/**
 * The update ribbon, the chip row, the sync error and HistoryNote sit outside LoadBox, so they
 * stay visible while the data is loading or has failed. Only the cards that need TodayData sit
 * inside the LoadBox lambda.
 */
@Composable
private fun ColumnScope.TodayContent(state: AppState, load: Load<TodayData>, onRetry: () -> Unit, context: Context) {
  // Version ribbon for an available update. Tapping it opens the download.
  val update = state.update
  // The property is copied into a local so the null check smart-casts and the same object is used
  // for the label and the URL.
  if (update != null) {
    Pill("Update ${update.versionName}", icon = VIcons.download, iconTint = burgundy,
      container = burgundy.copy(alpha = 0.10f), border = burgundy.copy(alpha = 0.4f),
      textColor = burgundy,
      contentDescription = "Update to version ${update.versionName}. Opens the download",
    ) { openUrl(context, update.url) }
  }
  // The weighted Spacer pushes SyncChip and the info button to the end of the row, whether or not
  // a group chip is shown.
  Row(verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    (state.groups as? Load.Ready)?.value?.takeIf { it.isNotEmpty() }?.let {
      // The chip appears only once the groups load is Ready and non-empty. The 100-character limit
      // means GroupChip truncates only very long names here.
      GroupChip(state, it, true, maxChars = 100)
    }
    Spacer(Modifier.weight(1f))
    SyncChip(state)
    InfoButton(TodayInfo)
  }
  // Sync status: an alert icon carrying the last sync error, if any.
  val syncErr = state.syncError
  // The error text doubles as the icon's contentDescription, so screen readers speak the actual
  // error.
  if (syncErr != null) Icon(VIcons.alert, syncErr, Modifier.size(20.dp), tint = errorRed)
  HistoryNote(state)
  LoadBox(load, onRetry) { data ->
  val live = state.live?.takeIf { it.total.source != StepSource.None }
  // Live sensor overrides the server sync for today's total.
  val steps = live?.total?.steps ?: data.summary.steps
  // Kilometres follow the same rule as steps, so the two always come from one source.
  val km    = live?.total?.km ?: data.summary.km

  HeroCard(state, data, steps, km)

  // Shown only when hasFamily is false. Tapping it just raises createFamilyOpen on the shared
  // state.
  if (!data.hasFamily) Pill("+ Group", icon = null,
    container = gold.copy(alpha = 0.14f), border = gold.copy(alpha = 0.55f),
    textColor = ink, contentDescription = "Start a group",
  ) { state.createFamilyOpen = true }
  FamilyToday(state, data)
  DuelsCard(state)
  WeekCard(data, steps)
  JourneyCard(state)
  val today = serverToday()
  // Month-to-date km sums only history days whose year and month both match the server's today.
  // The same month in another year is therefore excluded, and so is any day outside the fetched
  // history.
  val mtd = today.let { t ->
    data.history.days.values.filter { it.date.year == t.year && it.date.month == t.month }
      .sumOf { it.km }
  }
  HarvestCard(mtd, today)
  }
  SponsorCard()
}

// Hero panel for today's steps; shows a confetti burst the first time the goal is met each day.
@Composable
private fun HeroCard(state: AppState, data: TodayData, steps: Long, km: Double) {
    // This scope outlives single clicks, and heroCardContent uses it to launch the ring-tap sync.
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val goal = data.goal
    // Reaching the goal exactly counts as met. overGoal is this same value, which selects "steps
    // over" versus "steps to go".
    val met = steps >= goal
    val reducedMotion = rememberReducedMotion()
    var shownConfetti by remember { mutableStateOf(false) }
    // The effect restarts each time met flips. It acts only on the flip to true and only if
    // prefs.confettiDay is not already today's date, giving at most one celebration per device
    // date.
    LaunchedEffect(met) {
        // This uses the device's LocalDate, not serverToday, so the once-a-day check follows the
        // phone's calendar.
        val today = LocalDate.now().toString()
        if (met && state.prefs.confettiDay != today) {
            // The day is recorded even in reduced-motion mode, so enabling motion later that day
            // does not replay the celebration.
            state.prefs.confettiDay = today
            // In reduced-motion mode both the confetti and the haptic are skipped.
            if (!reducedMotion) {
                // shownConfetti is never set back to false in this composable, so the burst stays
                // composed for the life of this HeroCard.
                shownConfetti = true
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        }
    }
    // "+N steps" pop-up: when steps tick up, show the gain briefly, then clear it.
    var lastShown by remember { mutableStateOf<Long?>(null) }
    // The gain is held as a MutableLongState and passed down whole, so heroCardContent can read
    // and show it.
    val gained = remember { mutableLongStateOf(0L) }
    // The effect restarts on every steps change, which cancels any pending 8-second delay. The
    // chip then always shows the latest increment, with a fresh timer.
    LaunchedEffect(steps) {
        val previous = lastShown
        lastShown = steps
        // The first value seen only sets the baseline, and decreases show nothing. For example,
        // going from 1,000 to 1,150 shows +150 for 8 seconds.
        if (previous != null && steps > previous) {
            gained.longValue = steps - previous
            delay(8000)
            gained.longValue = 0L
        }
    }
    val shape = RoundedCornerShape(24.dp)
    // The Box stacks the confetti on top of the Surface. matchParentSize sizes it to the card
    // without affecting the card's own measurement.
    Box {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = burgundy,
            contentColor = cream,
        ) {
            heroCardContent(state, data, scope, steps, km, gained, met)
        }
        // Confetti over the card, shown the first time the goal is met today.
        if (shownConfetti) {
            ConfettiBurst(modifier = Modifier.matchParentSize())
        }
    }
}

// Hero card: the date and streak row, the tappable progress ring with its live delta,
// the stat column and the rank chip.
@Composable
private fun heroCardContent(
    state: AppState,
    data: TodayData,
    scope: CoroutineScope,
    steps: Long,
    km: Double,
    // The chip below appears only while the gain is above zero.
    delta: MutableLongState,
    overGoal: Boolean,
) {
    // mergeDescendants makes the whole card one accessibility node that reads steps, goal, km,
    // rank text and, only when streakDays is above zero, the streak.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                contentDescription = "Today: " + fmt(steps) + " of " + fmt(data.goal) +
                    " steps, " + fmtKm(km) + " kilometres, " + data.chipText +
                    (if (data.history.streakDays > 0) ", on a " + data.history.streakDays +
                        "-day streak" else "")
            },
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The date uses the device clock and the default locale's day and month names,
                // uppercased for the header.
                Text(
                    LocalDate.now().format(
                        DateTimeFormatter.ofPattern("EEE d MMM")
                    ).uppercase(),
                    color = cream.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    letterSpacing = 1.sp,
                    modifier = Modifier.weight(1f),
                )
                StreakChip(
                    streakDays = data.history.streakDays,
                    freezesLeft = data.history.streakFreezes,
                    modifier = Modifier
                        .background(cream.copy(alpha = 0.14f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    textColor = cream,
                    accent = sage,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the ring starts a sync while one is possible and none is running.
                val syncEnabled = state.canSync && !state.syncing
                // clip comes before clickable, so both the ripple and the touch area are the
                // circle, not the square bounds.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(
                            enabled = syncEnabled,
                            onClickLabel = "Sync now",
                            role = Role.Button,
                            onClick = { scope.launch { heroCardSync(state) } },
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The spoken hint "Double tap to sync now" is added only when the ring is
                    // actually clickable.
                    DualRing(
                        steps = steps,
                        goal = data.goal,
                        km = km,
                        kmGoal = data.history.goalKm,
                        size = 150.dp,
                        contentDescription = fmt(steps) + " of " + fmt(data.goal) +
                            " steps, " + fmtKm(km) + " of " + fmtKm(data.history.goalKm) + " km" +
                            (if (syncEnabled) ". Double tap to sync now" else ""),
                    )
                    // Chip with the steps counted just now, over the ring's top-left corner
                    if (delta.longValue > 0L) {
                        // The chip is composed only while the gain is positive. The negative
                        // offset nudges it 2.dp past the ring's corner.
                        Row(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .offset(x = (-2).dp, y = (-2).dp)
                                .background(cream, RoundedCornerShape(999.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                                .semantics(mergeDescendants = true) {
                                    contentDescription =
                                        fmt(delta.longValue) + " steps just now"
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // absorbing = true is passed to LivePulse for this chip.
                            LivePulse(absorbing = true, modifier = Modifier.size(7.dp))
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "+" + fmt(delta.longValue),
                                color = ink,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    HeroStat(sage, fmtKm(km), "km", fmtKm(km) + " kilometres")
                    PaceStat(steps, data.goal)
                    // Both branches give a non-negative number: steps - goal when met, goal -
                    // steps otherwise.
                    if (overGoal) {
                        HeroStat(
                            gold, fmt(steps - data.goal),
                            "steps over",
                            fmt(steps - data.goal) + " steps over the goal",
                        )
                    } else {
                        HeroStat(
                            gold, fmt(data.goal - steps),
                            "steps to go",
                            fmt(data.goal - steps) + " steps to go",
                        )
                    }
                }
            }
            RankChip(state = state, data = data)
        }
    }
}

@Composable
private fun HeroStat(color: Color, value: String, label: String, description: String, symbol: String? = null, textColor: Color = cream) {
    // Bottom alignment lines the large value up with the small label's bottom edge. The dot and
    // optional symbol override this and centre themselves.
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start,
    ) {
        Box(Modifier.align(Alignment.CenterVertically).size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(8.dp))
        if (symbol != null) {
            Text(symbol, color = textColor,
                fontSize = 13.sp, modifier = Modifier.align(Alignment.CenterVertically))
            Spacer(Modifier.width(4.dp))
        }
        Text(value, fontFamily = serif, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            lineHeight = 34.sp, maxLines = 1, softWrap = false)
        Spacer(Modifier.width(5.dp))
        // weight with fill = false lets the label take up to two lines in the space left, without
        // stretching when it is short.
        Text(label, color = cream.copy(alpha = 0.85f), fontSize = 12.sp, lineHeight = 13.sp,
            maxLines = 2,
            modifier = Modifier.padding(bottom = 5.dp).weight(1f, fill = false),
        )
    }
}

// Pace is only judged against the target between 8:00 and 22:00 while the target isn't reached yet.
@Composable
private fun PaceStat(steps: Long, target: Int) {
    // Pace uses the device's local clock.
    val now = LocalTime.now()
    // Minutes become a fraction of an hour, so 14:30 gives 14.5.
    val hours = now.hour + now.minute / 60.0
    // Before 1:00 the raw step count is shown as pace, which avoids dividing by a fraction of an
    // hour and inflating the figure.
    val pace = if (hours >= 1) (steps / hours).toLong() else steps
    // Once the target is met, or outside 8:00 to 22:00, only the plain pace is shown, with no
    // ahead or behind verdict.
    if (steps >= target || hours < 8 || hours >= 22) {
        HeroStat(cream.copy(alpha = .7f), fmt(pace), "steps/hr", "$pace steps an hour")
        return
    }
    // The steps still needed are spread over the hours left until 22:00. For example, with a
    // target of 10,000, 4,000 steps at 14:00 give a pace of 285 (4000 / 14, truncated) and need
    // ceil(6000 / 8) = 750, so the stat shows ▼ behind.
    val needed = ceil((target - steps) / (22 - hours)).toLong()
    val ahead = pace >= needed
    HeroStat(
        cream.copy(alpha = .7f), fmt(pace), "steps/hr",
        description = (if (ahead) "On pace: " else "Behind pace: ") +
            "${fmt(pace)} steps an hour, ${fmt(needed)} needed",
        symbol = if (ahead) "▲" else "▼",
        textColor = if (ahead) sage else gold,
    )
}

// Tappable place chip: "#rank" with the place change, plus the walker beside the
// user (the one just above, or the runner-up when the user leads) with the gap in
// steps. Taps through to that group's Ranks tab.
@Composable
private fun RankChip(state: AppState, data: TodayData) {
    val group = data.group ?: return
    val synced = data.synced
    // The rank shown is simply this index plus one, so the chip depends on the order of
    // data.synced.
    val myIndex = synced.indexOfFirst { it.id == data.meId }
    // A user who is not among the synced walkers gets no chip at all.
    if (myIndex < 0) return
    // placeChange compares the group's rows and day lines for the user on the server's today, and
    // Delta draws the result.
    val change = placeChange(data.rows, data.lines, data.meId, serverToday())
    // When the user leads, the comparison is with the runner-up, which is null if the user is
    // alone; otherwise myIndex > 0, so synced[myIndex - 1] is always in range.
    val rival = if (myIndex == 0) synced.getOrNull(1) else synced[myIndex - 1]
    // The gap is always given as a positive lead or deficit. Leading with 9,000 over 7,500 gives
    // 1,500, shown as "+1,500". Trailing 6,800 with 6,000 gives 800.
    val gap = rival?.let { if (myIndex == 0) synced[0].steps - it.steps else it.steps - synced[myIndex].steps }
    val a11y = "Rank ${myIndex + 1} of ${synced.size}" + (rival?.let {
        // gap is non-null here because it is computed from the non-null rival.
        if (myIndex == 0) ", ahead of ${it.name} by ${fmt(gap!!)} steps"
        else ", ${fmt(gap!!)} steps behind ${it.name}"
    } ?: "")
    Surface(
        onClick = { state.selectedGroupId = group.id; state.tab = Tab.Ranks },
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).semantics {
            role = Role.Button
            contentDescription = "$a11y. Open ranks"
        },
        shape = RoundedCornerShape(16.dp),
        color = cream, contentColor = ink,
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("#${myIndex + 1}", color = burgundy, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = serif)
            Spacer(Modifier.width(8.dp))
            Delta(change)
            Spacer(Modifier.weight(1f))
            if (rival != null) {
                if (myIndex == 0)
                    Icon(VIcons.crown, null, Modifier.size(18.dp), tint = gold)
                else
                    Text("▲", color = muted, fontSize = 11.sp) // the walker shown is ranked above
                Spacer(Modifier.width(6.dp))
                Avatar(rival.name, rival.color, 26, rival.photoUrl)
                Spacer(Modifier.width(8.dp))
                val gapText = fmt(gap!!)
                val shown = if (myIndex == 0) "+$gapText" else gapText
                Text(shown, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = serif)
                Spacer(Modifier.width(4.dp))
                Text("steps", color = muted, fontSize = 11.sp)
            }
            Icon(VIcons.chevron, null, Modifier.size(20.dp), tint = burgundy)
        }
    }
}

// Family section of the Today screen: the group header, the tiles of synced walkers,
// the totals and the invite prompts.
@Composable
private fun FamilyToday(state: AppState, data: TodayData) {
    // With no group, a prompt that switches to the Groups tab takes the section's place.
    val group = data.group ?: run {
        EmptyIcon(VIcons.groups, "No group yet", "Groups") { state.tab = Tab.Groups }
        return
    }
    val synced = data.synced
    // Each walker's goal comes from goalOf, using their own day line when there is one and the
    // user's goal. Tile rings, the "Goal met" count and percentages all share it.
    val goalFor = { w: GroupWalker -> goalOf(w, data.lines[w.id], data.goal) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(
                role = Role.Button, onClickLabel = "Open ranks"
            ) { state.familyTodayGroupSelected(group) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(group.name, modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.titleLarge)
            Icon(VIcons.chevron, null, modifier = Modifier.size(22.dp), tint = burgundy)
        }
        // With nobody synced, the share prompt appears only if nobody is waiting either. Otherwise
        // WaitingRow below covers that case.
        if (synced.isEmpty()) {
            if (data.waiting.isEmpty()) {
                EmptyIcon(VIcons.share, "Nobody has synced yet", "Share link") { state.inviteGroup = group }
            }
        } else {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // At most 12 tiles are drawn, the same cap lineIds puts on line ids.
                synced.take(12).forEachIndexed { i, walker ->
                    val isMe = walker.id == data.meId
                    // Staleness is never flagged for the user's own tile, and only while isDaytime
                    // holds.
                    val stale = !isMe && isDaytime() && isStale(walker.lastSyncAt)
                    // Dividing by at least 1 keeps a zero goal from producing a division by zero.
                    // frac can exceed 1, so 12,000 of 10,000 reads "120 percent of goal".
                    val frac = walker.steps.toFloat() / goalFor(walker).coerceAtLeast(1)
                    // Only the first tile can lead, and only with more than zero steps, so an
                    // all-zero group shows no crown.
                    val lead = i == 0 && walker.steps > 0
                    // The user is called "You". Others show the part of their name before the
                    // first space.
                    val name = if (isMe) "You" else walker.name.substringBefore(' ')
                    Column(
                        modifier = Modifier.widthIn(min = 64.dp).clip(RoundedCornerShape(12.dp)).clickable(
                            onClickLabel = "Open ${walker.name}"
                        ) { state.openWalker(walker) }.semantics(mergeDescendants = true) {
                            contentDescription = buildString {
                                append(walker.name).append(", ").append(fmt(walker.steps)).append(" steps")
                                append(", ").append((frac * 100).toInt()).append(" percent of goal")
                                if (lead) append(", leading")
                                if (stale) append(", phone has not synced lately")
                            }
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Box(contentAlignment = Alignment.TopStart) {
                            AvatarRing(walker.name, walker.color, frac, 56.dp, 5.dp, "", walker.photoUrl)
                            if (lead) {
                                Icon(
                                    VIcons.crown, null, tint = gold,
                                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 2.dp, y = (-4).dp)
                                        .size(18.dp)
                                )
                            }
                            if (stale) {
                                Box(
                                    modifier = Modifier.align(Alignment.BottomEnd).size(20.dp)
                                        .background(amber, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(VIcons.alert, null, tint = Color.White, modifier = Modifier.size(14.dp))
                                }
                            }
                        }
                        Text(name, fontSize = 12.sp, color = muted, maxLines = 1)
                        Text(fmt(walker.steps), fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text("steps", fontSize = 10.sp, color = muted, maxLines = 1)
                    }
                }
            }
        }
        WaitingRow(data.waiting)
        // This repeats the tile rule: others only, daytime only. The banner names just the first
        // stale walker, and only outside the default group.
        val stale = if (isDaytime()) synced.filter { it.id != data.meId && isStale(it.lastSyncAt) } else emptyList()
        if (!group.isDefault && stale.isNotEmpty()) StaleBanner(stale.first())
        if (synced.isNotEmpty()) {
            // The total adds up every synced walker, including any past the 12 tiles shown.
            GroupTotalTile(synced.sumOf { it.steps })
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                val met = synced.count { it.steps >= goalFor(it) }
                BigTile("$met/${synced.size}", "Goal met", Modifier.weight(1f), VIcons.check, greenText, sub = "walkers")
                // The streak tile is shown only when day lines were loaded, since familyStreak
                // works from them.
                if (data.lines.isNotEmpty()) {
                    BigTile(familyStreak(data.lines.values, serverToday()).toString(), "Streak",
                        Modifier.weight(1f), VIcons.flame, gold, sub = "days")
                }
            }
        }
        // The invite pill appears in a non-default group while synced plus waiting members number
        // fewer than two.
        if (!group.isDefault && synced.size + data.waiting.size < 2) {
            Pill("+ Invite", icon = VIcons.share, color = burgundy,
                onClickLabel = "Invite family to ${group.name}") { state.inviteGroup = group }
        }
    }
}

// The group total tile shows the steps total for the group, a toggle that
// reveals a short note, and the label for the total.
@Composable
private fun GroupTotalTile(total: Long) {
    // The toggle lives only in this composition, so the note closes again whenever the tile leaves
    // the screen.
    var info by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, hairline),
    ) {
        Column(Modifier.padding(start = 12.dp, end = 4.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(VIcons.groups, null, Modifier.size(14.dp), tint = burgundy)
                Spacer(Modifier.width(4.dp))
                Text("Group total", fontSize = 12.sp, color = muted, maxLines = 1, modifier = Modifier.weight(1f))
                // The button keeps a 48.dp touch target around a 14.dp icon.
                IconButton(onClick = { info = !info }, modifier = Modifier.size(48.dp)) {
                    Icon(VIcons.info, "What's the group total?", Modifier.size(14.dp), tint = muted)
                }
            }
            // The total and its unit are read out as one phrase.
            Row(
                Modifier.padding(end = 8.dp).semantics(mergeDescendants = true) { contentDescription = "Group total ${fmt(total)} steps" },
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(fmt(total), fontFamily = serif, fontWeight = FontWeight.Bold, fontSize = 36.sp, lineHeight = 40.sp, color = burgundy, maxLines = 1)
                Spacer(Modifier.width(6.dp)); Text("steps", fontSize = 14.sp, color = muted, modifier = Modifier.padding(bottom = 6.dp))
            }
            if (info) {
                Text(
                    "Everyone in this group, added up today.",
                    fontSize = 13.sp, color = muted,
                    modifier = Modifier.padding(top = 4.dp, end = 8.dp),
                )
            }
        }
    }
}

// Selecting a group card from the family view hands off to Ranks and points
// it at the group.
internal fun AppState.familyTodayGroupSelected(group: WalkGroup) {
    // The group is set before the tab, matching RankChip's order.
    selectedGroupId = group.id
    tab = Tab.Ranks
}

@Composable
fun CreateFamilyForm(state: AppState, onCreated: () -> Unit = {}) {
    // Until the Ready profile shows communityAccepted, the acceptance step is shown in place of
    // the form. A profile that is still loading or has failed counts as not accepted.
    val accepted = (state.me as? Load.Ready)?.value?.communityAccepted == true
    if (!accepted) { CommunityAcceptance(state); return }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the name survives configuration changes. The busy flag and error reset when the form is
    // recreated.
    val nameState = rememberSaveable { mutableStateOf("Family") }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // The holders are kept separately from these delegates because createFamilyGroup receives the
    // MutableState objects themselves and writes busy, error and name through them.
    var name by nameState
    val busy by busyState
    val error by errorState
    OutlinedTextField(
        value = name,
        onValueChange = { if (it.length <= 60) name = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Family group name") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        singleLine = true,
        colors = fieldColors(),
    )
    PrimaryButton(
        text = "Create",
        enabled = name.trim().length >= 2,
        loading = busy,
        onClick = {
            scope.launch {
                createFamilyGroup(context, state, onCreated, busyState, errorState, nameState)
            }
        },
    )
    error?.let { Text(it, color = errorRed, fontSize = 14.sp) }
}

@Composable
private fun WeekCard(data: TodayData, live: Long) {
    val today = serverToday()
    // With no week from the server, seven zero-step days ending at the server's today stand in,
    // oldest first.
    val source = data.summary.week.ifEmpty { (6 downTo 0).map { DayStat(today.minusDays(it.toLong()), 0L, 0.0) } }
    // Today's entry takes the live step count; the other fields are kept.
    val week = source.dropLast(1) + source.last().copy(steps = live)
    // The headline and the trend come from complete weeks in the history, not from the seven bars
    // below.
    val (current, prior) = completeWeeks(data.history.days, today)
    // A null trend hides the chip.
    val trend = trendPercent(current, prior)
    VCard {
        Text("This week", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(formatSteps(current), color = ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Box(Modifier.weight(1f))
            trend?.let { TrendChip(it) }
        }
        Text("Last 7 days, weekday-aligned", color = muted, fontSize = 13.sp)
        WeekBars(week)
    }
}

@Composable
private fun TrendChip(percent: Int) {
    // Zero counts as up, so a flat week shows a green ▲ 0%.
    val up = percent >= 0
    Box(
        Modifier.background(if (up) greenText.copy(alpha = 0.12f) else Terracotta.copy(alpha = 0.14f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(
            "${if (up) "▲" else "▼"} ${abs(percent)}%",
            color = if (up) greenText else Terracotta,
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun WeekBars(week: List<DayStat>) {
    // The floor of 1 keeps an all-zero week from dividing by zero, and its bars simply draw empty.
    val maxSteps = (week.maxOfOrNull { it.steps } ?: 1L).coerceAtLeast(1L)
    Canvas(Modifier.fillMaxWidth().height(88.dp)) {
        val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = muted.toArgb(); textSize = 12.sp.toPx(); textAlign = android.graphics.Paint.Align.CENTER
        }
        val n = week.size.coerceAtLeast(1)
        val gap = 6.dp.toPx()
        // The gaps are taken out first and the rest is shared. A width of 320 px with 12 px gaps
        // over 7 days gives (320 - 72) / 7 ≈ 35.4 px per bar, never under 2 px.
        val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(2f)
        val labelH = 18.dp.toPx()
        // The bottom 18.dp is kept for weekday labels, and bars fill only the height above it.
        val usable = (size.height - labelH).coerceAtLeast(0f)
        week.forEachIndexed { i, day ->
            val ratio = day.steps.toFloat() / maxSteps
            val h = usable * ratio
            val x = i * (barW + gap)
            val track = Rect(x, 0f, x + barW, usable)
            // Each bar grows upward from the bottom of the grey track drawn behind it.
            val bar = Rect(x, usable - h, x + barW, usable)
            drawRoundRect(hairline, topLeft = Offset(track.left, track.top), size = Size(track.width, track.height), cornerRadius = CornerRadius(4f, 4f))
            // Only the final bar, today's, is drawn in terracotta.
            drawRoundRect(if (i == n - 1) Terracotta else greenText, topLeft = Offset(bar.left, bar.top), size = Size(bar.width, bar.height), cornerRadius = CornerRadius(4f, 4f))
            // The label's baseline sits on the canvas's bottom edge, centred under its bar, in the
            // strip reserved above.
            drawContext.canvas.nativeCanvas.drawText(
                day.date.format(DateTimeFormatter.ofPattern("EEE")),
                x + barW / 2f, size.height, textPaint,
            )
        }
    }
}

@Composable
private fun SyncChip(state: AppState) {
    val scope = rememberCoroutineScope()
    val canSync = state.canSync
    // The checks run in priority order. Syncing beats "not connected", which beats an error, which
    // beats "never synced". Only the last case is "ok" and green.
    val (label, ok) =
        when {
            state.syncing -> "Syncing…" to false
            !canSync -> "Connect" to false
            state.syncError != null -> "Retry" to false
            // A lastSyncAt of zero or less is read as never synced.
            state.lastSyncAt <= 0L -> "Not synced" to false
            else -> "Synced ${shortTime(state.lastSyncAt)}" to true
        }
    val shape = RoundedCornerShape(999.dp)
    val border = BorderStroke(1.dp, ink.copy(alpha = .12f))
    // When Health Connect is not connected, the chip opens Settings instead of syncing.
    val a11y =
        if (canSync) {
            "$label. Tap to sync now"
        } else {
            "Health Connect is not connected. Open settings"
        }
    Surface(
        onClick = {
            if (canSync) scope.launch { syncChipSync(state) } else state.page = Page.Settings
        },
        enabled = !state.syncing,
        shape = shape,
        color = Color.White,
        border = border,
        modifier =
            Modifier.heightIn(min = 48.dp).semantics(mergeDescendants = false) {
                contentDescription = a11y
            },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                VIcons.heart,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (ok) green else amber,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = label,
                color = if (ok) greenText else ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/**
 * These helpers assign straight to the holder, and any composable reading that state is
 * recomposed.
 */
private fun setHeroValue(
    state: MutableState<Long?>,
    value: Long?,
) {
    state.value = value
}

private fun setHeroLongValue(
    state: MutableLongState,
    value: Long,
) {
    state.longValue = value
}

private fun setFormText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

fun setFormTextOnChange(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

// Spoken rank for the hero card, matching the rank chip: "rank 2 of 5".
private val TodayData.chipText: String
    get() = synced.indexOfFirst { it.id == meId }
        .let { if (group == null || it < 0) "no rank yet" else "rank ${it + 1} of ${synced.size}" }

// The selected group as a chip; tapping it opens a menu to pick another group.
@Composable
fun GroupChip(state: AppState, groups: List<WalkGroup>, enabled: Boolean, maxChars: Int) {
    // If the selection does not resolve within the given list, no chip is drawn.
    val selected = state.selectedGroup(groups) ?: return
    var open by remember { mutableStateOf(false) }
    // Long names keep maxChars - 1 characters plus "…", so the result is exactly maxChars long.
    // With a limit of 10, a 16-character name becomes 9 characters and the ellipsis.
    val name = if (selected.name.length > maxChars) selected.name.take(maxChars - 1) + "…" else selected.name
    Box {
        // When disabled, the click is null, which leaves the pill without a click action.
        Pill(name, icon = VIcons.groups, onClickLabel = "Pick a group", onClick = { open = true }.takeIf { enabled })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            groups.forEach { g ->
                DropdownMenuItem(text = { Text(g.name) }, onClick = { state.selectedGroupId = g.id; open = false })
            }
        }
    }
}

// Harvest card: the kilometres walked so far this month.
@Composable
fun HarvestCard(monthKm: Double, today: LocalDate) {
    VCard {
        // The month name follows the default locale.
        Text("${today.format(DateTimeFormatter.ofPattern("MMMM"))} harvest", style = MaterialTheme.typography.titleLarge)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(fmtKm(monthKm), fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = serif, color = burgundy)
            Spacer(Modifier.width(4.dp))
            Text("km this month", fontSize = 12.sp, color = muted, modifier = Modifier.padding(bottom = 5.dp))
        }
    }
}

private fun formatSteps(steps: Long): String = fmt(steps) + " steps"

// Week card: today and drops in terracotta; past days and gains in greenText.
private val Terracotta = Color(0xFFB4532A)
