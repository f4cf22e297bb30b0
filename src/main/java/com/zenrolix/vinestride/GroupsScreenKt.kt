package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// The card that lists nearby walkers and groups, with its headline, walker rows,
// group rows, join buttons and error line.
@Composable
private fun ColumnScope.NearYouCard(
    nearby: Nearby,
    appState: AppState,
    walkersExpanded: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    // Id of the group whose join is in flight; while set, every join button is disabled.
    joiningGroupId: MutableState<Int?>,
    errorMessage: MutableState<String?>,
    nearbyState: MutableState<Nearby?>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(VIcons.Place, null, Modifier.size(22.dp), tint = Burgundy)
        // The weighted title takes the free width, which keeps the city pill at the end of the
        // row.
        Text("Near you", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        Pill(
            text = nearby.city,
            contentDescription = "Your city: " + nearby.city + ". Edit",
            onClick = { appState.openEditProfile() }
        )
    }

    // The placeholder shows only when both lists are empty. Groups with no walkers, or the
    // reverse, suppress it.
    if (nearby.walkers.isEmpty() && nearby.groups.isEmpty()) {
        // Merging descendants makes a screen reader announce this row as one item. The icon passes
        // a null description, so it adds nothing to the reading.
        Row(
            Modifier
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = true) { contentDescription = "Nobody nearby yet" },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(VIcons.Groups, null, Modifier.size(22.dp), tint = Muted)
            Text("Nobody yet", color = Muted, fontSize = 14.sp)
        }
    }

    // Only the first four walkers are shown until the list is expanded.
    for (walker in if (walkersExpanded.value) nearby.walkers else nearby.walkers.take(4)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClickLabel = "Open " + walker.name) { openNearWalker(appState, walker) }
                .heightIn(min = 60.dp)
                .semantics(mergeDescendants = true) {
                    // The status is appended only when non-blank, so an empty status leaves no
                    // trailing ", ".
                    contentDescription = walker.name + ", " + fmt(walker.todaySteps) + " steps today" +
                        (if (walker.status.isNotBlank()) ", " + walker.status else "")
                },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ifBlank covers both an empty and a whitespace-only color, so either falls back to
            // the fixed default.
            Avatar(walker.name, walker.color.ifBlank { "#5D7A4E" }, 44, walker.photoUrl)
            // Weight 1f gives the name column the width left after the avatar and step count. Long
            // names then ellipsize instead of pushing the count off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    walker.name,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (walker.status.isNotBlank()) {
                    Text(
                        walker.status,
                        color = Muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    fmt(walker.todaySteps),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Serif,
                    maxLines = 1
                )
                Text("steps", color = Muted, fontSize = 11.sp)
            }
        }
    }

    // The expand button appears only while collapsed and with more than four walkers, and its
    // label counts the hidden rows: 7 walkers give "+3". Nothing here sets walkersExpanded back to
    // false, so the list stays expanded once opened.
    if (!walkersExpanded.value && nearby.walkers.size > 4) {
        SecondaryButton(
            "+" + (nearby.walkers.size - 4),
            { walkersExpanded.value = true },
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Show " + (nearby.walkers.size - 4) + " more walkers" }
        )
    }

    for (group in nearby.groups) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .semantics(mergeDescendants = true) {
                    // The spoken description always names the group's city, even when the visible
                    // row hides it for matching the user's own.
                    contentDescription =
                        group.name + ", open group in " + group.city + ", " + group.memberCount + " walkers"
                },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GroupDot(group.name, 44)
            Column(Modifier.weight(1f)) {
                Text(
                    group.name,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(VIcons.Groups, null, Modifier.size(14.dp), tint = Muted)
                    Spacer(Modifier.width(3.dp))
                    Text(group.memberCount.toString(), color = Muted, fontSize = 12.sp)
                    // The group's city is shown only when it differs from the user's own.
                    if (group.city.isNotBlank() && !group.city.equals(nearby.city, ignoreCase = true)) {
                        Spacer(Modifier.width(8.dp))
                        Icon(VIcons.Place, null, Modifier.size(14.dp), tint = Muted)
                        Spacer(Modifier.width(3.dp))
                        Text(group.city, color = Muted, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
            // All join buttons read the same joiningGroupId, so starting one join disables every
            // row until that id is cleared.
            Button(
                onClick = {
                    joinNearGroup(scope, joiningGroupId, group, context, appState, errorMessage, nearbyState)
                },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics { contentDescription = "Join " + group.name },
                enabled = joiningGroupId.value == null,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Burgundy, contentColor = Cream)
            ) {
                Text("Join")
            }
        }
        // Hides this group from the card locally.
        SafetyActions(appState, "group", group.id, group.name) {
            // The group is removed by id from a copy of the held Nearby. If nearbyState is null it
            // stays null, and other groups keep their order.
            nearbyState.value = nearbyState.value?.let { current ->
                current.copy(groups = current.groups.filter { it.id != group.id })
            }
        }
    }

    // The error line is drawn only while a message is set. Clearing it to null removes the line.
    errorMessage.value?.let {
        Text(it, color = ErrorRed, fontSize = 14.sp)
    }
}
