package com.zenrolix.vinestride

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
private fun SyncChip(state: AppState) {
    // Syncs launched from this scope are cancelled if the chip leaves composition.
    val scope = rememberCoroutineScope()
    val canSync = state.canSync
    // Order matters: an in-progress sync wins, then a missing connection, so a disconnected app
    // shows "Connect" even if an old error remains. Only the last branch counts as ok.
    val (label, ok) =
        when {
            state.syncing -> "Syncing…" to false
            !canSync -> "Connect" to false
            state.syncError != null -> "Retry" to false
            // A zero or negative timestamp means no sync has completed yet.
            state.lastSyncAt <= 0L -> "Not synced" to false
            else -> "Synced ${shortTime(state.lastSyncAt)}" to true
        }
    // The oversized radius is clamped to half the height, which gives a pill at any size.
    val shape = RoundedCornerShape(999.dp)
    val border = BorderStroke(1.dp, ink.copy(alpha = .12f))
    // When Health Connect is not connected, the chip opens Settings instead of syncing.
    val a11y =
        if (canSync) {
            "$label. Tap to sync now"
        } else {
            "Health Connect is not connected. Open settings"
        }
    // Disabling while syncing stops a second tap from starting an overlapping sync. The 48 dp
    // minimum height keeps the chip a full touch target.
    Surface(
        onClick = {
            if (canSync) scope.launch { runSync(state) } else state.page = Page.Settings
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
            // The icon is decorative, so the chip's own description carries the meaning.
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
