package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ───────────────────── screen ─────────────────────

private fun openNearWalker(state: AppState, walker: NearWalker) =
    state.openWalker(
        GroupWalker(walker.id, walker.name, walker.todaySteps, color = walker.color, photoUrl = walker.photoUrl)
    )

/**
 * Starts the near-you action for this group in the given scope. It does nothing while actionKey is
 * non-null.
 */
private fun launchNearYouAction(
    scope: CoroutineScope,
    actionKey: MutableState<Int?>,
    group: NearGroup,
    context: Context,
    state: AppState,
    canNear: MutableState<Boolean?>,
    nearYou: MutableState<List<NearWalker>>,
) {
    // Only one action may run at a time.
    if (actionKey.value != null) return
    scope.launch { nearYouLaunchBody(group, context, state, actionKey, canNear, nearYou) }
}

// ═══════════════════════════ Leaderboard member card ═══════════════════════════

/**
 * The leaderboard row. Tinted when it's the signed-in walker. Shows the walker's
 * goal ring around their photo, their steps and km, and their sync status.
 */
@Composable
fun MemberCard(
    w: GroupWalker,
    highlight: Boolean,
    fallbackGoal: Int,
    onClick: () -> Unit,
    onMenu: (() -> Unit)? = null,
) {
    // A positive per-walker goal overrides the fallback goal, so each walker's
    // ring is measured against their own target.
    val goal = w.goalSteps.takeIf { it > 0 } ?: fallbackGoal
    // Steps over goal, not clamped: 7,500 of 10,000 gives 0.75, and 15,000 gives 1.5. The divisor
    // is at least 1, so a zero or negative fallback goal never divides by zero.
    val pPct = (w.steps.toFloat() / goal.coerceAtLeast(1))
    val border = BorderStroke(1.dp, hairline)
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        color = if (highlight) meHighlight else Color.White,
        border = border,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fill turns gold once the goal is met. The spoken percent truncates, so 0.999
            // reads "99 percent", and it can pass 100.
            GoalRing(
                pct = pPct,
                size = 64.dp,
                strokeWidth = 7.dp,
                trackColor = burgundy.copy(alpha = 0.12f),
                fillColor = if (pPct >= 1f) gold else burgundy,
                descriptionText = "${(pPct * 100).toInt()} percent of goal",
            ) {
                // A blank walker color falls back to a fixed green.
                Avatar(
                    name = w.name,
                    colorHex = w.color.ifBlank { "#5D7A4E" },
                    sizeDp = 46,
                    photoUrl = w.photoUrl,
                )
            }
            // Weight 1 takes the width left over, so a long name ellipsizes instead of pushing the
            // ring or menu off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    if (highlight) "You" else w.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${w.steps.fmt()} steps · ${w.km.fmtKm()} km",
                    color = muted,
                    fontSize = 13.sp,
                )
            }
            // With a menu, the sync status stacks under it at the end. Without one, it sits
            // directly in the row.
            if (onMenu != null) {
                Column(horizontalAlignment = Alignment.End) {
                    MemberMenu(w.name, onMenu)
                    // When the walker's phone last uploaded, shown under the menu.
                    SyncStatus(w.lastSyncAt)
                }
            } else {
                SyncStatus(w.lastSyncAt)
            }
        }
    }
}
