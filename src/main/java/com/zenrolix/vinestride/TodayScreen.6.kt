package com.zenrolix.vinestride

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Family section of the Today screen: the group header, the tiles of synced walkers,
// the totals and the invite prompts.
@Composable
private fun FamilyToday(state: AppState, data: TodayData) {
    // Without a group, only the prompt leading to the Groups tab is shown, and the early return
    // skips the rest of the section.
    val group = data.group ?: run {
        EmptyIcon(VIcons.groups, "No group yet", "Groups") { state.tab = Tab.Groups }
        return
    }
    val synced = data.synced
    // The ring fraction and the goal-met count both use this lookup, so they always agree on each
    // walker's goal.
    val goalFor = { w: GroupWalker -> goalOf(w, data.lines[w.id], data.goal) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(
                role = Role.Button, onClickLabel = "Open ranks"
            ) { openGroupRanks(state, group) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(group.name, modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.titleLarge)
            Icon(VIcons.chevron, null, modifier = Modifier.size(22.dp), tint = burgundy)
        }
        if (synced.isEmpty()) {
            // If people are waiting but nobody has synced, the empty prompt is skipped because
            // WaitingRow below lists them.
            if (data.waiting.isEmpty()) {
                EmptyIcon(VIcons.share, "Nobody has synced yet", "Share link") { state.inviteGroup = group }
            }
        } else {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only the first 12 walkers get a tile, but the totals, the goal count and the
                // stale banner below use every synced walker.
                synced.take(12).forEachIndexed { i, walker ->
                    val isMe = walker.id == data.meId
                    // Your own tile is never flagged, and no tile is flagged outside daytime.
                    val stale = !isMe && isDaytime() && isStale(walker.lastSyncAt)
                    // The goal is floored at 1 to avoid dividing by zero. The fraction can pass 1:
                    // 12000 steps on an 8000 goal gives 1.5, read out as 150 percent.
                    val frac = walker.steps.toFloat() / goalFor(walker).coerceAtLeast(1)
                    // Only the first walker in synced order gets the crown, and never with zero
                    // steps.
                    val lead = i == 0 && walker.steps > 0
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
        // A walker off the visible strip can still be the one named in the banner.
        val stale = if (isDaytime()) synced.filter { it.id != data.meId && isStale(it.lastSyncAt) } else emptyList()
        // The default group never shows the stale banner or the invite pill.
        if (!group.isDefault && stale.isNotEmpty()) StaleBanner(stale.first())
        if (synced.isNotEmpty()) {
            GroupTotalTile(synced.sumOf { it.steps })
            // The intrinsic minimum height lets both tiles stretch to the same height.
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Reaching exactly the goal counts as met.
                val met = synced.count { it.steps >= goalFor(it) }
                BigTile("$met/${synced.size}", "Goal met", Modifier.weight(1f), VIcons.check, greenText, sub = "walkers")
                if (data.lines.isNotEmpty()) {
                    BigTile(familyStreak(data.lines.values, serverToday()).toString(), "Streak",
                        Modifier.weight(1f), VIcons.flame, gold, sub = "days")
                }
            }
        }
        // The pill stays until at least two people have synced or are waiting.
        if (!group.isDefault && synced.size + data.waiting.size < 2) {
            Pill("+ Invite", icon = VIcons.share, color = burgundy,
                onClickLabel = "Invite family to ${group.name}") { state.inviteGroup = group }
        }
    }
}
