package com.zenrolix.vinestride

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Week card: a title row with an optional percent delta badge, the daily average
// over the week and its labels, followed by the week bar chart.
@Composable
fun WeekCard(week: List<Int>, data: TodayData, deltaPct: Int?, weekTotal: Long) {
    VCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title all free width, pushing the badge and average to the row's
            // end.
            Text("Week", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // With a null delta, both the badge and its spacer are left out.
            if (deltaPct != null) {
                // Green badge for a gain or no change, amber for a drop.
                val up = deltaPct >= 0
                Row(
                    Modifier
                        .background((if (up) Green else Amber).copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    Delta(deltaPct, suffix = "%")
                }
                Spacer(Modifier.width(10.dp))
            }
            // The average is weekTotal / 7 in Long integer division, so it truncates: 52,500 and
            // 52,506 both give 7,500. The divisor is 7 whatever the size of week.
            Text(
                fmtShort(weekTotal / 7),
                modifier = Modifier.semantics {
                    // Screen readers hear the full fmt value instead of the short form shown on
                    // screen.
                    contentDescription = "Average " + fmt(weekTotal / 7) + " steps a day"
                },
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Serif,
            )
            Spacer(Modifier.width(4.dp))
            Column(Modifier.padding(top = 6.dp)) {
                Text("avg", color = Muted, fontSize = 11.sp, lineHeight = 12.sp)
                Text("steps/day", color = Muted, fontSize = 11.sp, lineHeight = 12.sp, maxLines = 1)
            }
        }
        WeekBars(week, data.goal)
    }
}
