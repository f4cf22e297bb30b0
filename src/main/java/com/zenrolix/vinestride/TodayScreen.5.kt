package com.zenrolix.vinestride

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tappable place chip: "#rank" with the place change, plus the walker beside the
// user (the one just above, or the runner-up when the user leads) with the gap in
// steps. Taps through to that group's Ranks tab.
@Composable
private fun RankChip(state: AppState, data: TodayData) {
    val group = data.group ?: return
    val synced = data.synced
    val me = synced.indexOfFirst { it.id == data.meId }
    // A user missing from synced gets no chip at all.
    if (me < 0) return
    val am = placeChange(data.rows, data.lines, data.meId, serverToday())
    // When the user leads, the comparison is with the runner-up, which is null if the user is
    // alone; otherwise me > 0, so synced[me - 1] is always in range.
    val rival = if (me == 0) synced.getOrNull(1) else synced[me - 1]
    // Measured from the higher place to the lower: second with 8,000 behind 9,500 gives 1,500;
    // leading 9,500 over 8,000 also gives 1,500.
    val gap = rival?.let { if (me == 0) synced[0].steps - it.steps else it.steps - synced[me].steps }
    val a11y = "Rank ${me + 1} of ${synced.size}" + (rival?.let {
        // gap is non-null whenever rival is, so these !! cannot throw.
        if (me == 0) ", ahead of ${it.name} by ${fmt(gap!!)} steps"
        else ", ${fmt(gap!!)} steps behind ${it.name}"
    } ?: "")
    Surface(
        onClick = { state.selectedGroupId = group.id; state.tab = Tab.Ranks },
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).semantics {
            role = Role.Button
            contentDescription = "$a11y. Open ranks"
        },
        shape = RoundedCornerShape(16.dp),
        color = cream, contentColor = ink,
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("#${me + 1}", color = burgundy, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = serif)
            Spacer(Modifier.width(8.dp))
            Delta(am)
            // Pushes the rival block and chevron to the trailing edge.
            Spacer(Modifier.weight(1f))
            if (rival != null) {
                if (me == 0)
                    Icon(VIcons.crown, null, Modifier.size(18.dp), tint = gold)
                else
                    Text("▲", color = muted, fontSize = 11.sp) // the walker shown is ranked above
                Spacer(Modifier.width(6.dp))
                Avatar(rival.name, rival.color, 26, rival.photoUrl)
                Spacer(Modifier.width(8.dp))
                val gapText = fmt(gap!!)
                // The "+" marks a lead; a gap to the walker above is shown bare.
                val shown = if (me == 0) "+$gapText" else gapText
                Text(shown, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = serif)
                Spacer(Modifier.width(4.dp))
                Text("steps", color = muted, fontSize = 11.sp)
            }
            Icon(VIcons.chevron, null, Modifier.size(20.dp), tint = burgundy)
        }
    }
}
