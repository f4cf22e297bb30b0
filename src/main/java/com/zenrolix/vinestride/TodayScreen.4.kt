package com.zenrolix.vinestride

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import kotlin.math.ceil

@Composable
private fun HeroStat(color: Color, value: String, label: String, description: String, symbol: String? = null, textColor: Color = cream) {
    // Merged semantics make screen readers announce only the description, not each text.
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start,
    ) {
        Box(Modifier.align(Alignment.CenterVertically).size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(8.dp))
        if (symbol != null) {
            Text(symbol, color = textColor,
                fontSize = 13.sp, modifier = Modifier.align(Alignment.CenterVertically))
            Spacer(Modifier.width(4.dp))
        }
        Text(value, fontFamily = serif, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            lineHeight = 34.sp, maxLines = 1, softWrap = false)
        Spacer(Modifier.width(5.dp))
        // Weight without fill lets the label wrap in the leftover width while the value stays on
        // one line.
        Text(label, color = cream.copy(alpha = 0.85f), fontSize = 12.sp, lineHeight = 13.sp,
            maxLines = 2,
            modifier = Modifier.padding(bottom = 5.dp).weight(1f, fill = false),
        )
    }
}

// Pace is only judged against the target between 8:00 and 22:00 while the target isn't reached yet.
@Composable
private fun PaceStat(steps: Long, target: Int) {
    val hour = LocalTime.now()
    val hours = hour.hour + hour.minute / 60.0
    // Average since midnight; before 1:00 raw steps are shown so a fractional hour can't inflate
    // the rate. At 9:00 with 4,500 steps, pace is 500.
    val pace = if (hours >= 1) (steps / hours).toLong() else steps
    if (steps >= target || hours < 8 || hours >= 22) {
        HeroStat(cream.copy(alpha = .7f), fmt(pace), "steps/hr", "$pace steps an hour")
        return
    }
    // Remaining steps are spread over the hours left until 22:00, rounded up; the check above
    // keeps the divisor positive. Target 10,000 with 4,500 steps at 11:00: 5,500 / 11 = 500.
    val needed = ceil((target - steps) / (22 - hours)).toLong()
    val ahead = pace >= needed
    HeroStat(
        cream.copy(alpha = .7f), fmt(pace), "steps/hr",
        description = (if (ahead) "On pace: " else "Behind pace: ") +
            "${fmt(pace)} steps an hour, ${fmt(needed)} needed",
        symbol = if (ahead) "▲" else "▼",
        textColor = if (ahead) sage else gold,
    )
}
