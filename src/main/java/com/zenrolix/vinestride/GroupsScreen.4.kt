package com.zenrolix.vinestride

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun WaitingMemberRow(w: GroupWalker, onMenu: (() -> Unit)?) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(ink.copy(0.05f), RoundedCornerShape(16.dp))
            .heightIn(min = 56.dp)
            .padding(start = 14.dp, end = if (onMenu != null) 2.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Merges avatar, name and clock into one accessibility node, so screen readers announce
        // the name and waiting state together; the menu stays a separate target.
        Row(
            Modifier
                .weight(1f)
                .semantics(mergeDescendants = true) { contentDescription = "${w.name}, waiting for first sync" },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A blank color falls back to a fixed default, so the avatar always gets a color.
            Avatar(w.name, w.color.ifBlank { "#5D7A4E" }, 36, w.photoUrl)
            Text(
                w.name,
                color = muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                // Takes the remaining space without forcing the name to fill it
                modifier = Modifier.weight(1f, fill = false)
            )
            // No description of its own, because the merged row description already says the
            // walker is waiting.
            Icon(VIcons.clock, null, modifier = Modifier.size(18.dp), tint = muted)
        }
        // Menu only when an action is supplied
        if (onMenu != null) {
            MemberMenu(w.name, onMenu)
        }
    }
}

@Composable
private fun GroupSettingsSheet(state: AppState, group: WalkGroup, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by group.id, so unsaved edits survive recreation but reset when another group is
    // shown.
    val isOpen = rememberSaveable(group.id) { mutableStateOf(group.isOpen) }
    val city = rememberSaveable(group.id) { mutableStateOf(group.city) }
    // Plain remember: the in-progress flag and error reset on recreation instead of being
    // restored.
    val savingLocation = remember { mutableStateOf(false) }
    val locationError = remember { mutableStateOf<String?>(null) }
    // Whitespace-only city names count as invalid.
    val cityValid = city.value.isNotBlank()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = cream) {
        groupSettingsSheetContent(city, scope, context, group, isOpen, cityValid, state, onDismiss, savingLocation, locationError, this)
    }
}
