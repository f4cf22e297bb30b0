package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.firstOrNull
import kotlin.text.substringBefore
import kotlinx.coroutines.launch

private data class GroupData(val goal: Int, val board: GroupBoard, val dayLines: Map<Int, DayLine>)
private data class GroupWeekData(val isLeader: Boolean, val groups: List<WalkGroup>)
private data class OfficialGroup(val name: String, val walking: Boolean)

private fun OfficialGroup.detail(): String = if (walking) "Walking through June - August" else "Starting in 2026"

@Composable
private fun GroupDetail(state: AppState, group: WalkGroup) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = state.me
    val meId = (me as? Load.Ready)?.value?.id
    // Goal falls back to 10,000 when neither the cached goal nor the viewer's id is known.
    val (load, reload) = rememberLoad(state, group.id) {
        // A fetched goal is written back to state.goal, so later reloads reuse it instead of
        // calling goalSteps again.
        val goal = state.goal ?: meId?.let { GroupApi.goalSteps(ctx, it).toInt().also { v -> state.goal = v } } ?: 10_000
        val board = GroupApi.board(ctx, group.id, "today")
        val ids = board.rows.lineIds(meId)
        val dayLines = GroupApi.dayLines(ctx, group.id, ids, serverToday())
        GroupData(goal, board, dayLines)
    }
    val data = (load as? Load.Ready)?.value
    // This is false while the viewer is not loaded, so the safety menu also shows until then.
    val viewerIsOwner = meId != null && group.ownerId == meId
    // The owner gets no safety menu for their own group.
    if (!viewerIsOwner) {
        // Leaving clears the selected group and page and returns to the Groups tab, so nothing
        // keeps pointing at the left group.
        SafetyActions(state, "group", group.id, group.name, onLeft = {
            state.selectedGroupId = null; state.page = null; state.tab = Tab.Groups
        })
    }
    var removingWalker by remember { mutableStateOf<GroupWalker?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var settingsShown by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(group.name, style = MaterialTheme.typography.headlineMedium, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            // Only the group's founder carries a crown.
            data?.board?.rows?.firstOrNull { it.id == group.ownerId }?.let { founder ->
                Spacer(Modifier.width(8.dp))
                Icon(VIcons.crown, contentDescription = "Started by ${founder.name}", tint = gold, modifier = Modifier.size(22.dp))
            }
            // The settings button stays hidden until the board loads and reports admin, and also
            // needs profileUi.
            if (data?.board?.isAdmin == true && state.profileUi) {
                IconButton(onClick = { settingsShown = true }, modifier = Modifier.size(48.dp)) {
                    Icon(VIcons.settings, contentDescription = null)
                }
            }
        }
        // Steps are summed as Long so a large group cannot overflow Int. The total is left off
        // until the board loads.
        Text(
            "${group.memberCount} walker${if (group.memberCount == 1) "" else "s"}${data?.board?.rows?.let { " · ${fmtShort(it.sumOf { w -> w.steps.toLong() })} steps" } ?: ""}",
            color = muted, fontSize = 14.sp,
            modifier = Modifier.semantics {
                // The spoken label uses the full fmt number instead of the short visual form.
                contentDescription = "${group.memberCount} walker${if (group.memberCount == 1) "" else "s"}${data?.board?.rows?.let { ", ${fmt(it.sumOf { w -> w.steps.toLong() })} steps together today" } ?: ""}"
            }
        )
    }

    LoadBox(load, reload) { gd ->
        val rows = gd.board.rows
        // The week bar needs more than one member, and it is skipped when groupWeek returns null.
        val inProgress = group.memberCount > 1
        if (inProgress) {
            val week = groupWeek(rows, gd.dayLines, serverToday())
            if (week != null) GroupBar(week)
        }

        // During the day, flag the first other walker whose last sync is stale.
        val stale = if (isDaytime()) rows.firstOrNull {
            // The viewer is never flagged. Walkers with no lastSyncAt never count as stale,
            // because the null check yields null, not true.
            !(meId != null && it.id == meId) && it.lastSyncAt?.let { iso -> isStale(iso) } == true
        } else null
        if (stale != null) StaleBanner(stale)

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Synced walkers in board order, each with its planned goal for the day.
            rows.filter { it.lastSyncAt != null }.forEach { walker ->
                val isMe = meId != null && walker.id == meId
                // The owner and the viewer are never removable. While meId is unknown, only the
                // owner is excluded.
                val canRemove = gd.board.isAdmin &&
                    walker.id != gd.board.ownerId && !(meId != null && walker.id == meId)
                // The card gets a copy whose goal is resolved per walker from its day line, with
                // gd.goal as the fallback.
                val planned = walker.copy(goal = goalOf(walker, gd.dayLines[walker.id], gd.goal))
                MemberCard(planned, isMe, gd.goal,
                    onOpen = { state.openWalker(walker) },
                    onRemove = if (canRemove) { { removingWalker = walker } } else null)
            }
            val waiting = rows.filter { it.lastSyncAt == null }
            // Admins get per-row Remove controls on waiting walkers.
            if (gd.board.isAdmin && waiting.any { !(meId != null && it.id == meId) }) {
                waiting.forEach { walker ->
                    val isMeWaiting = meId != null && walker.id == meId
                    // Neither the owner nor the viewer can be removed.
                    val canRemoveWaiting = !isMeWaiting && walker.id != gd.board.ownerId
                    WaitingMemberRow(walker, onRemove = if (canRemoveWaiting) { { removingWalker = walker } } else null)
                }
            } else {
                WaitingRow(waiting)
            }

            errorMessage?.let { m ->
                Text(m, color = errorRed, fontSize = 14.sp)
            }
        }
    }

    // Remove confirmation.
    removingWalker?.let { w ->
        AlertDialog(
            onDismissRequest = { removingWalker = null },
            title = { Text("Remove ${w.name.substringBefore(' ')}?") },
            text = { Text("They will be removed from this group.") },
            confirmButton = {
                TextButton(onClick = {
                    removingWalker = null
                    scope.launch {
                        try {
                            // The viewer id is read again at confirm time. If it is not Ready, the
                            // launch returns without calling the API and without setting an error.
                            val myId = (state.me as? Load.Ready)?.value?.id ?: return@launch
                            GroupApi.removeWalker(ctx, myId, group.id, w.id)
                            // A successful removal clears any earlier failure message.
                            errorMessage = null
                        } catch (_: Exception) {
                            errorMessage = "Could not update this group. Pull to refresh and try again."
                        }
                    }
                }, modifier = Modifier.heightIn(min = 48.dp)) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { removingWalker = null }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Cancel") }
            },
        )
    }

    // Group settings sheet.
    if (settingsShown) {
        // Settings prefer the freshly loaded board's group and fall back to the one passed in.
        GroupSettingsSheet(state, data?.board?.group ?: group,
            onClose = { settingsShown = false })
    }

    // This uses the same more-than-one-member threshold as the week bar.
    if (group.memberCount > 1) {
        SecondaryButton("Compare", { state.openCompare(group) }, Modifier.fillMaxWidth())
    }

    VCard { groupDetailCard(ctx, group) }
}

@Composable
private fun MemberCard(
    me: GroupWalker,
    isMe: Boolean,
    goal: Int,
    onOpen: () -> Unit,
    onRemove: (() -> Unit)? = null
) {
    var showGoalInfo by remember { mutableStateOf(false) }
    // Pace verdict for this walker's row.
    val verdict = verdictFor(me, todayStr(), goal)
    val dayOver = isPastDay(me.day)
    // The prosthetic perk banner shows only while the day is still running.
    val break100 = me.taperPause == true && !dayOver
    // When cardLabel is set, the numeric goal shows even after a finished day. "Goal: finished"
    // needs both a finished day and goalHit.
    val cardGoal = me.cardLabel?.let { "Goal ${joinedHostile.fmt(goal)}" }
        ?: if (dayOver && me.goalHit == true) "Goal: finished" else "Goal ${joinedHostile.fmt(goal)}"
    // Rows tint from the verdict.
    val bg = if (dayOver) buttonGold.copy(0.055f) else verdict?.rowTint(0.055f) ?: cream2
    Box {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius)
            .background(bg)
            .rowBorder(when {
                // Order matters here. A frozen-card start wins over the perk, the perk over a
                // finished day, and that over the pace accent. The viewer's own frozen card shows
                // frozenBlue, while other walkers get cream2.
                me.savedFrozenCard == true && !isMe -> cream2
                me.savedFrozenCard == true -> frozenBlue
                break100 -> gold
                dayOver -> buttonGold
                else -> verdict?.accent?.copy(if (verdict.goalsHit) 0.12f else 0.22f)
                    ?: border
            })
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A walker id of -1 draws the sparkle ring instead of an avatar.
        if (me.id == -1) RingSparkle(size = 40.dp)
        else AvatarView(me.name, size = 40.dp, photoUrl = me.avatarUrl,
            frozen = me.freezeActive == true, fire = me.fireVolume, pulse = !dayOver,
            rank = topRank(me.rank), gloat = !me.gloated && sheetLevel(me.name, AppState.imperialMode))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(me.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (me.badgeEmoji != null) Text(me.badgeEmoji, fontSize = 14.sp)
                if (me.activeProsthetic != null) BadgyToken(size = 12.dp, color = buttonGold)
                else if (me.stepDebt > 0 && me.catchupDays > 0) CatchUpIcon(me.stepDebt, me.catchupDays, location = "group")
                if (me.level > 0) Text("Lv. ${me.level}", fontWeight = FontWeight.Bold, fontSize = 11.sp,
                    color = leaderboardBackground, modifier = Modifier.background(gold, RoundedCornerShape(100.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp))
                if (verdict == null) Icon(VIcons.clock, contentDescription = null, tint = buttonGold, modifier = Modifier.size(13.dp))
                me.rank?.let { Text(joinedHostile.ordinal(it), fontSize = 12.sp, color = muted) }
                if (me.savedFrozenCard == true && !isMe) {
                    // Uses frozenBlue rather than cream2, which matches the row border.
                    Text("Started from frozen", fontSize = 10.sp, color = frozenBlue)
                }
            }
            Text(
                "${joinedHostile.fmt(me.steps)} · ${joinedHostile.fmtMi(me.distanceMi)} mi",
                fontSize = 13.sp, color = muted, fontWeight = FontWeight.SemiBold
            )
            if (me.marchPulse) {
                Spacer(Modifier.height(2.dp))
                MarchLine()
            }
            // This floors at zero. For example, goal 10,000 and steps 12,000 gives 0, not -2,000.
            val remainingSteps = maxOf(0, goal - me.steps)
            // The server projection is preferred. Otherwise it is estimated from current steps and
            // the share of the day elapsed.
            val projectedToday = me.projectedSteps ?: projectedStepsFallback(me.steps, elapsedDayFraction())
            val verdictText = verdictPhrase(me.steps, remainingSteps, verdict.kind)
            // A forecast note appears only before the day ends and for treated users.
            val forecastText = me.projectionNote?.takeIf { !dayOver && AppState.isLeadFlowTreated }
            // Bar position: the projected share of the goal, or the result once the day is over.
            val basePct = if (dayOver) {
                if (me.goalHit == true) 1f else 0f
            } else {
                (projectedToday.toFloat() / goal).coerceIn(0f, 1f)
            }
            // Rank mode draws the pace track instead of the march bar.
            val rankCards = AppState.currentRankMode
            verdict?.let {
                // This when has no else branch, so every PaceKind needs its own rail colour here.
                val groupRail = Color(
                    when (it.kind) {
                        PaceKind.Lead -> 0x8094ABC8
                        PaceKind.Click -> 0xFFD4A93F
                        PaceKind.OnTrack -> 0x80D9D4C8
                        PaceKind.Slip -> 0x99ED945A
                        PaceKind.OffPace -> 0xFFD4623B
                    },
                )
                val railText = verdictWord(it.kind, rankCards)
                Text(
                    text = buildAnnotatedString {
                        // A trailing period is trimmed so the separator reads cleanly. An empty
                        // phrase gets no separator.
                        if (verdictText.isNotEmpty()) {
                            append(verdictText.trimEnd('.'))
                            append(" · ")
                        }
                        // Rank mode never shows the forecast, neither in the prefix nor in the
                        // styled word.
                        if (forecastText != null && !rankCards) append("forecast ")
                        withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold, color = groupRail)) {
                            append(if (forecastText != null && !rankCards) "$forecastText — $railText" else railText)
                        }
                    },
                    color = muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics {
                        val day = forecastText?.let { ", forecast $it" } ?: ""
                        // The spoken label names the forecast only outside rank mode.
                        contentDescription = if (rankCards) "Pace: $verdictText $railText" else "Group read${day}: $verdictText $railText"
                    }
                )
            }
            Spacer(Modifier.height(2.dp))
            if (rankCards) {
                PaceTrackBar(basePct, showGoalGhost = !dayOver, kind = verdict.kind, caption = cardGoal,
                    cpace = me.cpace?.takeIf { !dayOver },
                    medRain = me.freezeUrgent == true && !dayOver,
                    trail = listOf(basePct), height = 14.dp)
            } else {
                // Day totals and hit flags pass through only once the day is over. Fever needs a
                // hit goal that was not a hard hit.
                MarchBar(basePct, showGoalGhost = !dayOver, dayTotal = me.steps.takeIf { dayOver },
                    goalHit = me.goalHit == true && dayOver, hardWon = me.hardGoalHit == true && dayOver,
                    fever = todayIsFever && dayOver && me.goalHit == true && !me.hardGoalHit, caption = cardGoal,
                    menhir = me.menhir?.takeIf { (it.embodied || it.hostile) && !dayOver },
                    cpace = me.cpace?.takeIf { !dayOver },
                    medRain = me.freezeUrgent == true && !dayOver,
                    trail = listOf(basePct), height = 14.dp)
            }
        }
        if (onRemove != null) {
            IconButton(onClick = onRemove) { Icon(VIcons.removePerson, contentDescription = "Remove", tint = errorRed) }
        }
    }
        // The banner sits over the card's top-end corner, pulled 18dp inward. Tapping it opens the
        // perk dialog.
        if (break100) TinyBanner(
            "Prosthetic perk active", gold,
            Modifier.align(Alignment.TopEnd).offset(x = (-18).dp),
        ) { showGoalInfo = true }
    }
    if (showGoalInfo) {
        val stats = me.breakoutStats
        AlertDialog(
            onDismissRequest = { showGoalInfo = false },
            confirmButton = { TextButton(onClick = { showGoalInfo = false }) { Text("OK") } },
            title = { Text("Prosthetic leg perk") },
            text = { Column {
                Text(
                    "${joinedHostile.fmt(BREAKOUT_TARGET)} steps to break out.",
                    fontWeight = FontWeight.SemiBold,
                )
                if (stats != null) {
                    Spacer(Modifier.height(6.dp))
                    // "%.1f" follows the default locale, so the decimal mark may be a comma. A
                    // missing achievedAt shows "time unavailable".
                    Text(
                        "${joinedHostile.fmt(stats.steps)} steps today\n" +
                            "${"%.1f".format(stats.distanceKm)} km\n" +
                            (stats.achievedAt?.let { "at ${localTimeLabel(it)}" } ?: "time unavailable"),
                    )
                }
            } }
        )
    }
}

// Row for a walker still waiting on their first sync, with the admin remove control.
@Composable
private fun WaitingMemberRow(me: GroupWalker, onRemove: (() -> Unit)?) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .clip(Radius)
        .background(cream2)
        .border(2.dp, buttonGold.copy(0.3f), Radius)
        .clickable { onRemove?.invoke() ?: AppState.pushWalker(me.id, me.name, me.steps, me.goal, null, null, me.plan, me.avatarUrl) }
        .padding(10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
) {
    // Tapping the row starts removal whenever onRemove is set, because a non-null invoke() skips
    // the elvis branch. Only rows without a remove control open the walker.
    AvatarView(me.name, size = 32.dp, photoUrl = me.avatarUrl)
    // The name sits on its own line; the status pill wraps below.
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Waiting rows allow two lines for the name, since the pill sits below it.
        Text(me.name, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Tapping the waiting pill explains Late start.
        var showLateStart by remember { mutableStateOf(false) }
        Text("Waiting on their first sync", fontSize = 11.sp, color = buttonGold,
            modifier = Modifier
                .clip(RoundedCornerShape(100.dp))
                .background(capBg())
                .clickable { showLateStart = true }
                .padding(horizontal = 6.dp, vertical = 2.dp))
        if (showLateStart) {
            AlertDialog(
                onDismissRequest = { showLateStart = false },
                confirmButton = { TextButton(onClick = { showLateStart = false }) { Text("OK") } },
                title = { Text("Late start") },
                text = { Text("This walker has Late start on. They will show today's steps from midnight until they finish setup.") }
            )
        }
    }
    if (onRemove != null) {
        IconButton(onClick = onRemove) { Icon(VIcons.removePerson, contentDescription = "Remove", tint = errorRed) }
    }
}
