package com.zenrolix.vinestride

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The group total tile shows the steps total for the group, a toggle that
// reveals a short note, and the label for the total.
@Composable
private fun GroupTotalTile(total: Long) {
    // The note's open state is kept only while the tile stays composed and starts closed again
    // afterwards.
    var info by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, hairline),
    ) {
        // End padding is 4dp because the button's box adds its own inset; the rows below add 8dp
        // more so text ends 12dp in, matching the start.
        Column(Modifier.padding(start = 12.dp, end = 4.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(VIcons.groups, null, Modifier.size(14.dp), tint = burgundy)
                Spacer(Modifier.width(4.dp))
                // The weight pushes the info button to the end; a long label is cut to one line.
                Text("Group total", fontSize = 12.sp, color = muted, maxLines = 1, modifier = Modifier.weight(1f))
                // The 48dp button gives the 14dp icon a full touch target, and its box also spaces
                // the header row from the top and the right edge.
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
                // The bottom padding lifts the 14sp unit so it sits near the base of the 36sp
                // number.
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
    selectedGroupId = group.id
    tab = Tab.Ranks
}
