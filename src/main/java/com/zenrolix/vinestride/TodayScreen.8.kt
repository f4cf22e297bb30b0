package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlinx.coroutines.launch

@Composable
fun CreateFamilyForm(state: AppState, onCreated: () -> Unit = {}) {
    val accepted = (state.me as? Load.Ready)?.value?.communityAccepted == true
    if (!accepted) { CommunityAcceptance(state); return }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("Family") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    OutlinedTextField(
        value = name,
        onValueChange = { if (it.length <= 60) name = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Family group name") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        singleLine = true,
        colors = fieldColors,
    )
    PrimaryButton(
        text = "Create",
        enabled = name.trim().length >= 2,
        busy = busy,
        onClick = {
            scope.launch {
                createFamilyFromForm(context, state, onCreated, { busy = it }, { error = it }, name)
            }
        },
    )
    error?.let { Text(it, color = ErrorRed, fontSize = 14.sp) }
}

private suspend fun createFamilyFromForm(
    context: Context,
    state: AppState,
    onCreated: () -> Unit,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    name: String,
) {
    setError(null)
    // The button needs at least 2 trimmed characters, so the fallback name only applies if this is
    // reached another way.
    val trimmed = name.trim().ifEmpty { "Family" }
    setBusy(true)
    try {
        Backend.createFamily(context, state.user!!.id, trimmed)
        // The family is reloaded before onCreated so the caller sees it.
        state.reloadFamily(context)
        onCreated()
    } catch (e: IOException) {
        setError("Could not reach the server.")
    } catch (e: Exception) {
        setError(e.message ?: "Create failed.")
    } finally {
        setBusy(false)
    }
}

@Composable
private fun WeekCard(data: TodayData, live: Long) {
    val today = serverToday()
    // Seven zero-step days, oldest first and ending today, stand in when the summary has none, so
    // the list is never empty and its last entry is today.
    val source = data.summary.week.ifEmpty { (6 downTo 0).map { DayStat(today.minusDays(it.toLong()), 0L, 0.0) } }
    val base = source.toList()
    // Today's entry takes the live step count; the other fields are kept.
    val week = base.dropLast(1) + base.last().copy(steps = live)
    val (current, prior) = completeWeeks(data.history.days, today)
    val trend = trendPercent(current, prior)
    VCard {
        Text("This week", color = MutedText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(formatSteps(current), color = InkText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Box(Modifier.weight(1f))
            trend?.let { TrendChip(it) }
        }
        Text("Last 7 days, weekday-aligned", color = MutedText, fontSize = 13.sp)
        WeekBars(week)
    }
}

@Composable
private fun TrendChip(percent: Int) {
    // Zero change shows as an upward chip.
    val up = percent >= 0
    Box(
        Modifier.background(if (up) GreenDeep.copy(alpha = 0.12f) else Terracotta.copy(alpha = 0.14f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(
            "${if (up) "▲" else "▼"} ${abs(percent)}%",
            color = if (up) GreenDeep else Terracotta,
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun WeekBars(week: List<DayStat>) {
    // The floor of 1 keeps the ratio below defined when every day has zero steps; all bars then
    // draw at zero height.
    val maxSteps = (week.maxOfOrNull { it.steps } ?: 1L).coerceAtLeast(1L)
    Canvas(Modifier.fillMaxWidth().height(88.dp)) {
        val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = MutedText.toArgb(); textSize = 12.sp.toPx(); textAlign = android.graphics.Paint.Align.CENTER
        }
        // An empty week still yields a divisor of 1 for the bar width.
        val n = week.size.coerceAtLeast(1)
        val gap = 6.dp.toPx()
        // Example: 300 px wide, 15 px gaps, 7 bars gives (300 - 90) / 7 = 30 px per bar; the 2 px
        // floor can push bars past the right edge on very narrow widths.
        val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(2f)
        val labelH = 18.dp.toPx()
        // The bottom 18 dp is left for the weekday labels, whose baseline sits on the canvas
        // bottom.
        val usable = (size.height - labelH).coerceAtLeast(0f)
        week.forEachIndexed { i, day ->
            val ratio = day.steps.toFloat() / maxSteps
            val h = usable * ratio
            val x = i * (barW + gap)
            val track = Rect(x, 0f, x + barW, usable)
            val bar = Rect(x, usable - h, x + barW, usable)
            drawRoundRect(lineColor, topLeft = Offset(track.left, track.top), size = Size(track.width, track.height), cornerRadius = CornerRadius(4f, 4f))
            // The last bar is today and is drawn in the accent color.
            drawRoundRect(if (i == n - 1) Terracotta else GreenDeep, topLeft = Offset(bar.left, bar.top), size = Size(bar.width, bar.height), cornerRadius = CornerRadius(4f, 4f))
            drawContext.canvas.nativeCanvas.drawText(
                day.date.format(DateTimeFormatter.ofPattern("EEE")),
                x + barW / 2f, size.height, textPaint,
            )
        }
    }
}
