package com.zenrolix.vinestride

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

private val WeekDay = DateTimeFormatter.ofPattern("EEE")
private val MonthName = DateTimeFormatter.ofPattern("MMMM yyyy")

/** The history import's card while it runs or is paused (Today and Me). */
@Composable
fun HistoryNote(app: AppState) = BackfillCard(app, showHistory = false)

/** The best weekly total of a weekly series; null when it has no points. */
fun bestWeekOf(points: List<SeriesPoint>): Long? = points.maxOfOrNull { it.steps }

/** One dot a day, filled with a check where the goal was met. */
@Composable
fun WeekDots(days: List<DayStat>, goal: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        days.forEach { day ->
            val met = day.steps >= goal
            Column(
                Modifier.semantics(mergeDescendants = true) {
                    contentDescription = "${day.date.format(WeekDay)}: ${fmt(day.steps)} steps" +
                        if (met) ", goal met" else ""
                },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(day.date.format(WeekDay), fontSize = 12.sp, color = muted)
                Box(
                    Modifier.size(28.dp).background(if (met) green else hairline, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (met) Icon(VIcons.check, null, Modifier.size(16.dp), tint = Color.White)
                }
            }
        }
    }
}

/** Bars for the days against the goal; goal days in sage, today darker. */
@Composable
fun WeekBars(week: List<DayStat>, goal: Int) {
    // Bars scale to the larger of the best day and the goal, floored at 1 for an empty week.
    val top = maxOf(week.maxOfOrNull { it.steps } ?: 0L, goal.toLong()).coerceAtLeast(1L)
    Row(
        Modifier.fillMaxWidth().height(96.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        week.forEachIndexed { i, day ->
            Column(
                Modifier.weight(1f).fillMaxHeight().semantics(mergeDescendants = true) {
                    contentDescription = "${day.date.format(WeekDay)}: ${fmt(day.steps)} steps"
                },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomCenter) {
                    Box(
                        Modifier.fillMaxWidth()
                            .fillMaxHeight((day.steps.toFloat() / top).coerceIn(0f, 1f))
                            .background(
                                (if (day.steps >= goal) sage else burgundy)
                                    .copy(alpha = if (i == week.lastIndex) 1f else 0.6f),
                                RoundedCornerShape(4.dp),
                            ),
                    )
                }
                Text(day.date.format(WeekDay), fontSize = 11.sp, color = muted, maxLines = 1)
            }
        }
    }
}

/** Longest streak, best week, total distance and this month's goal days. */
@Composable
fun TrophyTiles(history: WalkerHistory, totalKm: Double, bestWeek: Long?, today: LocalDate) {
    val goalDays = history.days.values.count {
        YearMonth.from(it.date) == YearMonth.from(today) && it.steps >= history.goalSteps
    }
    Text("Trophies", style = MaterialTheme.typography.titleLarge)
    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BigTile(
            history.longestStreakDays.toString(), "Longest streak", Modifier.weight(1f),
            icon = VIcons.flame, iconTint = gold, valueSize = 24, unit = "days",
        )
        // The weekly series' best wins; the history's own figure stands in without it.
        BigTile(
            fmtShort(bestWeek ?: history.bestWeekSteps), "Best week", Modifier.weight(1f),
            icon = VIcons.star, iconTint = goldText, valueSize = 24, unit = "steps",
        )
    }
    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BigTile(
            fmtKm(totalKm), "Walked", Modifier.weight(1f),
            icon = VIcons.place, iconTint = burgundy, valueSize = 24, unit = "km",
        )
        BigTile(
            goalDays.toString(), "Goal days", Modifier.weight(1f),
            icon = VIcons.check, iconTint = greenText, valueSize = 24, unit = "this month",
        )
    }
}

/** Squares for the last 12 weeks (a column a week, Monday on top), then goal days by month. */
@Composable
fun ProgressSections(history: WalkerHistory, mine: Boolean = true) {
    val today = serverToday()
    val goal = history.goalSteps
    val start = today.with(DayOfWeek.MONDAY).minusWeeks(11)
    val past = history.days.values.filter { !it.date.isBefore(start) && !it.date.isAfter(today) }
    VCard {
        Text(if (mine) "Your progress" else "Progress", style = MaterialTheme.typography.titleMedium, fontSize = 17.sp)
        Text(
            "${past.count { it.steps >= goal }} goal days in the last 12 weeks",
            fontSize = 13.sp, color = muted,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            repeat(12) { w ->
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    repeat(7) { d ->
                        val date = start.plusDays(w * 7L + d)
                        val steps = history.days[date]?.steps ?: 0L
                        // Days after today stay empty; days with steps under the goal are faint.
                        val color = when {
                            date.isAfter(today) -> Color.Transparent
                            steps >= goal -> green
                            steps > 0 -> green.copy(alpha = 0.3f)
                            else -> hairline
                        }
                        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(color, RoundedCornerShape(2.dp)))
                    }
                }
            }
        }
    }
    // The archive: each month with data, newest first, against the current goal.
    val months = history.days.values.groupBy { YearMonth.from(it.date) }.toSortedMap(reverseOrder())
    if (months.isNotEmpty()) VCard {
        Text("Months", style = MaterialTheme.typography.titleMedium, fontSize = 17.sp)
        months.forEach { (month, days) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(month.format(MonthName), fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text(
                    "${days.count { it.steps >= goal }} goal days · ${fmtKm(days.sumOf { it.km })} km",
                    fontSize = 13.sp, color = muted,
                )
            }
        }
    }
}
