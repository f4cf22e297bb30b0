package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ===== Screen =================================================================

private fun readFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun readWalker(state: androidx.compose.runtime.MutableState<GroupWalker?>): GroupWalker? = state.value
private fun pickWalkerA(walker: GroupWalker, target: androidx.compose.runtime.MutableState<GroupWalker?>) {
    selectWalker(target, walker)
}
private fun pickWalkerB(walker: GroupWalker, target: androidx.compose.runtime.MutableState<GroupWalker?>) {
    selectWalker(target, walker)
}

private fun resetAndLaunch(
    scope: kotlinx.coroutines.CoroutineScope,
    walkerState: androidx.compose.runtime.MutableState<GroupWalker?>,
    walkerSearchState: androidx.compose.runtime.MutableState<String>,
    context: Context,
    group: WalkGroup,
    walker: GroupWalker,
    appState: AppState
) {
    // Clear the picked walker and the search text before starting the join, so the screen drops
    // the selection at once rather than after the join finishes.
    selectWalker(walkerState, null)
    selectText(walkerSearchState, null)
    // The walker is passed as an argument because walkerState has already been cleared to null at
    // this point. Both states are reset synchronously, before the coroutine is scheduled.
    scope.launch {
        groupDetailJoin(context, group, walker, appState, walkerSearchState)
    }
}

/** Inner content of the invite-link card: joining link row + Share button. */
@Composable
private fun ColumnScope.VCardContent(context: Context, group: WalkGroup) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(VIcons.link, contentDescription = "Joining link", modifier = Modifier.size(22.dp), tint = goldText)
        // weight(1f) gives the link the space left after the icon, so a long URL ellipsizes after
        // two lines instead of pushing the icon out.
        SelectionContainer(modifier = Modifier.weight(1f)) {
            Text(group.inviteUrl, color = burgundy, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
    Button(
        onClick = remember(context, group) { { shareInvite(context, group) } },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = burgundy, contentColor = cream)
    ) { Text("Share invite link", fontWeight = FontWeight.Bold) }
}

// ===== Members ================================================================

@Composable
private fun MemberMenu(firstName: String, onRemove: () -> Unit) {
    val expanded = remember { androidx.compose.runtime.mutableStateOf(false) }
    Box {
        IconButton(
            onClick = remember { { writeFlag(expanded, true) } },
            modifier = Modifier.size(48.dp)
        ) {
            Icon(VIcons.more, contentDescription = "Options for $firstName", modifier = Modifier.size(24.dp), tint = muted)
        }
        DropdownMenu(
            expanded = readFlag(expanded),
            onDismissRequest = remember { { writeFlag(expanded, false) } }
        ) {
            DropdownMenuItem(
                text = { Text("Remove from group", color = burgundy) },
                onClick = remember(onRemove) { { dismissAndRun(expanded, onRemove) } },
                leadingIcon = { Icon(VIcons.trash, contentDescription = "Remove from group", tint = burgundy) }
            )
        }
    }
}

private fun dismissAndRun(expanded: androidx.compose.runtime.MutableState<Boolean>, action: () -> Unit) {
    // Close the menu first so it stays closed even if the action throws.
    writeFlag(expanded, false)
    action()
}
