/*
 * Holds composable lambdas for the "Me" screen: a settings gear icon and the screen body, which
 * turns the user's history into a seven-day window and then stacks a week card, a month-share
 * button, trophy tiles and the goal archive in that order.
 */
package com.zenrolix.vinestride

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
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

/**
 * Settings gear.
 */
internal val settingsGear: @Composable () -> Unit = {
    Icon(
        VIcons.gear, contentDescription = "Settings",
        Modifier.size(24.dp),
        tint = ink,
    )
}

internal val meContent: @Composable (MeData) -> Unit = { d ->
    val today = serverToday()
    val days = (6 downTo 0).map { daysAgo ->
        val date = today.minusDays(daysAgo.toLong())
        // Builds oldest-first, so index 0 is six days ago and index 6 is today; a date with no
        // history entry becomes a zero DayStat, so the list always holds seven items.
        d.history.days[date] ?: DayStat(date, 0, 0.0)
    }
    VCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight on the title takes the leftover width, pushing the streak chip and goal
            // to the row's right edge.
            Text("Week", modifier = Modifier.weight(1f), fontSize = 17.sp, style = MaterialTheme.typography.titleMedium)
            // Streak leads the info row, followed by the daily goal.
            StreakChip(d.history.streakDays, d.history.streakFreezes, Modifier.padding(end = 12.dp))
            // Gives screen readers the goal with its unit as one phrase.
            Text(fmt(d.history.goalSteps), color = burgundy, fontWeight = FontWeight.Bold, fontSize = 22.sp, fontFamily = serif,
                modifier = Modifier.semantics { contentDescription = "Daily goal ${fmt(d.history.goalSteps)} steps" })
            Spacer(Modifier.width(4.dp))
            Text("steps/day", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        WeekDots(days, d.history.goalSteps)
    }
    // Share this month's stats.
    ShareMonthButton(d.history, today)
    // Achievements: trophy tiles.
    TrophyTiles(d.history, d.summary.totalKm, d.bestWeek, today)
    // Progress archive of past goals.
    ProgressSections(d.history)
}
