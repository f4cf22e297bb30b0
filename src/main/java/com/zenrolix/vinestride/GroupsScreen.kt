package com.zenrolix.vinestride

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val NEAR_SHOWN = 4

private val GroupsInfo = listOf(
    InfoRow(VIcons.crown, "Crown: who started the group"),
    InfoRow(VIcons.today, "Ring: progress to own goal"),
    InfoRow(VIcons.groups, "Bar: group steps this week"),
    InfoRow(VIcons.link, "Share the link to invite"),
    InfoRow(VIcons.place, "Near you: walkers in your city"),
    InfoRow(VIcons.alert, "Amber: phone stopped syncing"),
)

@Composable
fun GroupsScreen(app: AppState) {
    ScreenColumn {
        TitleRow("Groups", GroupsInfo)
        NearYou(app)
        PrimaryButton("+ Group", { app.createFamilyOpen = true })
        LoadBox(app.groups, app::reloadGroups) { list ->
            val selected = app.selectedGroup(list)
            when {
                selected == null -> EmptyIcon(VIcons.groups, "You are not in a group yet")
                else -> {
                    // Chips appear only with two or more groups; a single group is already the
                    // selection, so the row would offer no choice.
                    if (list.size > 1) GroupChips(app, list, selected)
                    GroupDetail(app, selected)
                }
            }
        }
        // Kept outside LoadBox so adding a group stays available while loading or on failure.
        AddGroupCard(app)
    }
}

/** Horizontally scrolling chips for picking the selected group. */
@Composable
private fun GroupChips(app: AppState, list: List<WalkGroup>, selected: WalkGroup) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        list.forEach { group ->
            val isSelected = group.id == selected.id
            Surface(
                modifier = Modifier.heightIn(min = 48.dp),
                onClick = { app.selectedGroupId = group.id },
                enabled = true,
                shape = RoundedCornerShape(999.dp),
                color = if (isSelected) burgundy else Color.White,
                contentColor = if (isSelected) cream else ink,
                border = if (isSelected) null else BorderStroke(1.dp, ink.copy(alpha = 0.14f)),
            ) {
                // The inner row also takes the 48dp minimum so the label stays vertically centred
                // in the full touch target.
                Row(Modifier.heightIn(min = 48.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(group.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
