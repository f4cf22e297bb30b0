package com.zenrolix.vinestride

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

// Hero card: the date and streak row, the tappable progress ring with its live delta,
// the stat column and the rank chip.
@Composable
private fun HeroCard(
    state: AppState,
    data: TodayData,
    onOpenLeague: () -> Unit,
    scope: CoroutineScope,
) {
    // With no record for today, steps and km fall back to zero, so the ring is empty and "steps to
    // go" equals the whole goal.
    val steps = data.today?.steps() ?: 0L
    val km = data.today?.distanceKm() ?: 0.0
    val overGoal = steps >= data.goal
    // This is kept across recompositions. The chip below appears only while it is above zero.
    val delta = remember { mutableLongStateOf(0L) }
    Card(
        colors = CardDefaults.cardColors(containerColor = ink),
        shape = RoundedCornerShape(24.dp),
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // With mergeDescendants, the whole card reads as this one sentence. The streak
                // clause is left out when the streak is zero.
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
                // The date uses the device's default time zone and locale and is re-read on each
                // recomposition. uppercase() does not depend on the locale.
                Text(
                    LocalDate.now().format(
                        DateTimeFormatter.ofPattern("EEE d MMM")
                    ).uppercase(),
                    color = cream.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    letterSpacing = 1.sp,
                    modifier = Modifier.weight(1f),
                )
                // The 999dp corner radius is larger than the chip's height, so both ends are fully
                // rounded.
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
                // Clipping before clickable keeps the ripple and the touch target inside the
                // circle.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(
                            enabled = syncEnabled,
                            onClickLabel = "Sync now",
                            role = Role.Button,
                            onClick = { syncNow(scope, state) },
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The sync hint is added only when syncEnabled is true, so the spoken text
                    // matches whether the tap does anything.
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
                        // Declared after the ring in the Box, so it draws on top. The negative
                        // offset pushes it 2dp past the corner.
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
                    // The spoken form says "kilometres" in full rather than the "km" label.
                    HeroStat(sage, fmtKm(km), "km", fmtKm(km) + " kilometres")
                    PaceStat(steps, data.goal)
                    // Branching on overGoal keeps each subtraction non-negative: with a goal of
                    // 10,000, 12,500 steps shows "2,500 steps over" and 7,000 steps shows "3,000
                    // steps to go". At exactly the goal it shows "0 steps over".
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
