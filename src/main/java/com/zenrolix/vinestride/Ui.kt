package com.zenrolix.vinestride

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random

/** One line of an info sheet: an icon and what it means. */
data class InfoRow(val icon: ImageVector, val text: String)

/** Animates from 0 to [target] on first show (straight to it under reduced motion). */
@Composable
fun animateFromZero(target: Float): Float {
    val reduced = rememberReducedMotion()
    val a = remember { Animatable(if (reduced) target else 0f) }
    LaunchedEffect(target) { if (reduced) a.snapTo(target) else a.animateTo(target, tween(700)) }
    return a.value
}

@Composable
fun VCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Surface(
    modifier.fillMaxWidth(), RoundedCornerShape(18.dp), Color.White, ink, border = BorderStroke(1.dp, hairline),
) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }

@Composable
fun PrimaryButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, loading: Boolean = false,
) = Button(
    onClick, modifier.fillMaxWidth().heightIn(min = 52.dp), enabled && !loading,
    colors = ButtonDefaults.buttonColors(burgundy, cream),
) {
    if (loading) CircularProgressIndicator(Modifier.size(20.dp), cream, 2.dp) else Text(text, fontWeight = FontWeight.SemiBold)
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OutlinedButton(
        onClick, modifier.heightIn(min = 48.dp), enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = burgundy), border = BorderStroke(1.dp, burgundy.copy(alpha = 0.5f)),
    ) { Text(text, maxLines = 1) }

/** A spinner with an optional line under it. */
@Composable
fun Loading(text: String? = null) = Column(
    Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally,
) {
    CircularProgressIndicator(color = burgundy)
    text?.let { Text(it, color = muted, fontSize = 13.sp) }
}

/** Spinner while loading, the message and Try again on failure, the content when ready. */
@Composable
fun <T> LoadBox(load: Load<T>, retry: () -> Unit, content: @Composable (T) -> Unit) = when (load) {
    Load.Loading -> Loading()
    is Load.Failed -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(load.message, color = errorRed, fontSize = 14.sp)
        SecondaryButton("Try again", retry)
    }
    is Load.Ready -> content(load.value)
}

/** An empty state: icon, line, and an optional action. */
@Composable
fun EmptyIcon(icon: ImageVector, text: String, action: String? = null, onAction: (() -> Unit)? = null) = Column(
    Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    Icon(icon, null, Modifier.size(40.dp), burgundy.copy(alpha = 0.5f))
    Text(text, color = muted, fontSize = 15.sp, textAlign = TextAlign.Center)
    if (action != null && onAction != null) SecondaryButton(action, onAction)
}

/** A rounded chip; with [tip] and no click, a tap shows the tip under it. */
@Composable
fun Pill(
    text: String, modifier: Modifier = Modifier, icon: ImageVector? = null,
    color: Color = burgundy, border: Color = color.copy(alpha = 0.4f), textColor: Color = ink,
    tip: String? = null, contentDescription: String? = null, iconTint: Color = color,
    container: Color = color.copy(alpha = 0.08f), onClickLabel: String? = null, onClick: (() -> Unit)? = null,
) = Column(modifier) {
    var open by remember { mutableStateOf(false) }
    val click = onClick ?: tip?.let { { open = !open } }
    val shape = RoundedCornerShape(999.dp)
    Row(
        Modifier.clip(shape).background(container, shape).border(1.dp, border, shape)
            .then(if (click != null) Modifier.clickable(onClickLabel = onClickLabel, role = Role.Button, onClick = click) else Modifier)
            .heightIn(min = 32.dp).padding(horizontal = 12.dp, vertical = 6.dp)
            .semantics(mergeDescendants = true) { contentDescription?.let { this.contentDescription = it } },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.size(16.dp), iconTint); Spacer(Modifier.width(6.dp)) }
        Text(text, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
    if (open && tip != null) Text(tip, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
}

/** The (i) button that opens a sheet of info rows. */
@Composable
fun InfoButton(rows: List<InfoRow>) {
    var open by remember { mutableStateOf(false) }
    IconButton({ open = true }, Modifier.size(48.dp)) { Icon(VIcons.info, "What this shows", tint = burgundy) }
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton({ open = false }) { Text("OK", color = burgundy) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                rows.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(r.icon, null, Modifier.size(20.dp), burgundy)
                        Spacer(Modifier.width(12.dp))
                        Text(r.text, color = ink, fontSize = 15.sp)
                    }
                }
            }
        },
    )
}

@Composable
fun TitleRow(title: String, info: List<InfoRow>) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium, fontFamily = serif, fontWeight = FontWeight.Bold)
    InfoButton(info)
}

@Composable
fun BackRow(onBack: () -> Unit) = TextButton(onBack, Modifier.heightIn(min = 48.dp)) {
    Icon(VIcons.back, null, Modifier.size(20.dp), burgundy)
    Spacer(Modifier.width(6.dp))
    Text("Back", color = burgundy)
}

/** A row of choice chips; the selected one is filled. */
@Composable
fun <T> TabRow(items: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) = Row(
    Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    items.forEach { item ->
        val on = item == selected
        Surface(
            { onSelect(item) }, Modifier.heightIn(min = 40.dp), shape = RoundedCornerShape(999.dp),
            color = if (on) burgundy else Color.White, contentColor = if (on) cream else ink,
            border = BorderStroke(1.dp, if (on) burgundy else hairline),
        ) { Box(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) { Text(label(item), fontSize = 14.sp) } }
    }
}

/** Earlier / later paging around a title. */
@Composable
fun PageNav(title: String, canPrev: Boolean, canNext: Boolean, onPrev: () -> Unit, onNext: () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onPrev, enabled = canPrev) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Earlier", tint = if (canPrev) burgundy else hairline) }
        Text(title, Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
        IconButton(onNext, enabled = canNext) { Icon(VIcons.chevron, "Later", tint = if (canNext) burgundy else hairline) }
    }

/** The walker's photo, or their initials on their colour. */
@Composable
fun Avatar(name: String, colorHex: String, sizeDp: Int, photoUrl: String? = null, contentDescription: String? = null) {
    val m = Modifier.size(sizeDp.dp).clip(CircleShape)
    val photo = rememberPhoto(photoUrl)
    if (photo != null) Image(photo.asImageBitmap(), contentDescription, m, contentScale = ContentScale.Crop)
    else Box(
        m.background(parseColor(colorHex, burgundyMid)).semantics { contentDescription?.let { this.contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) { Text(initials(name), color = Color.White, fontSize = (sizeDp * 0.38f).sp, fontWeight = FontWeight.Bold) }
}

/** A progress ring drawn from the top, with content in its middle. */
@Composable
fun GoalRing(
    pct: Float, size: Dp, strokeWidth: Dp, trackColor: Color, fillColor: Color, descriptionText: String,
    content: @Composable () -> Unit = {},
) {
    val shown = animateFromZero(pct.coerceIn(0f, 1f))
    Box(
        Modifier.size(size).semantics { if (descriptionText.isNotEmpty()) contentDescription = descriptionText },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(size)) {
            val w = strokeWidth.toPx()
            val arc = Size(this.size.width - w, this.size.height - w)
            drawArc(trackColor, 0f, 360f, false, Offset(w / 2, w / 2), arc, style = Stroke(w))
            drawArc(fillColor, -90f, 360f * shown, false, Offset(w / 2, w / 2), arc, style = Stroke(w, cap = StrokeCap.Round))
        }
        content()
    }
}

@Composable
fun AvatarRing(name: String, color: String, progress: Float, size: Dp, stroke: Dp, contentDescription: String, photoUrl: String?) =
    GoalRing(progress, size, stroke, burgundy.copy(alpha = 0.12f), if (progress >= 1f) gold else burgundy, contentDescription) {
        Avatar(name, color, (size - stroke * 2 - 4.dp).value.toInt(), photoUrl)
    }

/** Steps (outer, gold) and km (inner, sage) rings around today's steps. */
@Composable
fun DualRing(steps: Long, goal: Int, km: Double, kmGoal: Double, size: Dp, contentDescription: String) {
    val track = LocalContentColor.current.copy(alpha = 0.14f)
    GoalRing(steps.toFloat() / goal.coerceAtLeast(1), size, 12.dp, track, gold, contentDescription) {
        GoalRing((km / kmGoal.coerceAtLeast(0.1)).toFloat(), size - 32.dp, 8.dp, track, sage, "") {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(fmt(steps), fontFamily = serif, fontWeight = FontWeight.Bold, fontSize = 26.sp, maxLines = 1)
                Text("steps", fontSize = 12.sp)
            }
        }
    }
}

/** A round badge with a group's first letter, coloured from its name. */
@Composable
fun GroupDot(name: String, sizeDp: Int) = Box(
    Modifier.size(sizeDp.dp).background(listOf(burgundy, goldText, green, burgundyMid)[Math.floorMod(name.hashCode(), 4)], CircleShape),
    contentAlignment = Alignment.Center,
) { Text(initials(name).take(1), color = Color.White, fontSize = (sizeDp * 0.42f).sp, fontWeight = FontWeight.Bold) }

/** A bar that grows to [fraction]. */
@Composable
fun GrowBar(fraction: Float, fill: Color, track: Color, height: Dp = 8.dp) {
    val f = animateFromZero(fraction.coerceIn(0f, 1f))
    Box(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(height)).background(track)) {
        Box(Modifier.fillMaxWidth(f).fillMaxHeight().background(fill))
    }
}

/** Flame and streak days, then snowflakes left. */
@Composable
fun StreakChip(
    streakDays: Int, freezesLeft: Int, modifier: Modifier = Modifier,
    textColor: Color = ink, accent: Color = gold, bg: Color? = null,
) = Row(
    modifier.then(bg?.let { Modifier.background(it.copy(alpha = 0.14f), RoundedCornerShape(999.dp)).padding(horizontal = 10.dp, vertical = 6.dp) } ?: Modifier)
        .semantics(mergeDescendants = true) { contentDescription = "$streakDays-day streak, $freezesLeft snowflakes left" },
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(VIcons.flame, null, Modifier.size(16.dp), accent)
    Text(" $streakDays", color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    if (freezesLeft > 0) {
        Spacer(Modifier.width(8.dp))
        Icon(VIcons.snow, null, Modifier.size(14.dp), accent)
        Text(" $freezesLeft", color = textColor, fontSize = 13.sp)
    }
}

/** A stat tile: label with icon, big value with its unit, a line under it, and snowflakes for shields. */
@Composable
fun BigTile(
    value: String, label: String, modifier: Modifier = Modifier, icon: ImageVector? = null, iconTint: Color = burgundy,
    sub: String? = null, valueSize: Int = 28, unit: String? = null, shields: Int = 0,
) = Surface(modifier.fillMaxHeight(), RoundedCornerShape(16.dp), Color.White, ink, border = BorderStroke(1.dp, hairline)) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            icon?.let { Icon(it, null, Modifier.size(16.dp), iconTint); Spacer(Modifier.width(6.dp)) }
            Text(label, color = muted, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, fontFamily = serif, fontWeight = FontWeight.Bold, fontSize = valueSize.sp, maxLines = 1)
            unit?.let { Text(" $it", color = muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp)) }
        }
        sub?.let { Text(it, color = muted, fontSize = 12.sp, maxLines = 1) }
        if (shields > 0) Row { repeat(shields) { Icon(VIcons.snow, "Snowflake", Modifier.size(14.dp), sage) } }
    }
}

/** ▲ / ▼ change; nothing when unknown. */
@Composable
fun Delta(value: Int?, color: Color? = null, suffix: String = "", onBurgundy: Boolean = false) {
    if (value == null) return
    val c = color ?: when {
        value == 0 -> if (onBurgundy) cream.copy(alpha = 0.8f) else muted
        value > 0 -> if (onBurgundy) sage else greenText
        else -> if (onBurgundy) gold else errorRed
    }
    val text = when { value > 0 -> "▲ $value$suffix"; value < 0 -> "▼ ${-value}$suffix"; else -> "–" }
    Text(text, color = c, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        modifier = Modifier.semantics { contentDescription = if (value == 0) "no change" else "${if (value > 0) "up" else "down"} ${kotlin.math.abs(value)}$suffix" })
}

/** A small line of the last values. */
@Composable
fun Sparkline(values: List<Double>, color: Color, modifier: Modifier = Modifier) = Canvas(modifier.height(28.dp)) {
    if (values.size < 2) return@Canvas
    val max = values.max().coerceAtLeast(1.0); val min = values.min().coerceAtMost(max)
    val path = Path()
    values.forEachIndexed { i, v ->
        val x = size.width * i / (values.size - 1)
        val y = size.height * (1 - ((v - min) / (max - min).coerceAtLeast(1.0)).toFloat())
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(path, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
}

/** Labels under a chart; with many buckets only every few are written. */
@Composable
fun AxisLabels(labels: List<String>) = Row(Modifier.fillMaxWidth()) {
    val every = (labels.size + 6) / 7
    labels.forEachIndexed { i, l ->
        Text(if (i % every.coerceAtLeast(1) == 0) l else "", Modifier.weight(1f), muted, 10.sp, textAlign = TextAlign.Center, maxLines = 1)
    }
}

/** Amber notice that a walker's phone has stopped syncing. */
@Composable
fun StaleBanner(walker: GroupWalker) = Row(
    Modifier.fillMaxWidth().background(amber.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(VIcons.alert, null, Modifier.size(18.dp), amber)
    Spacer(Modifier.width(8.dp))
    Text("${walker.name.substringBefore(' ')}'s phone stopped syncing, ${lastSyncedLabel(walker.lastSyncAt)}", color = ink, fontSize = 13.sp)
}

/** Walkers who joined but haven't synced yet. */
@Composable
fun WaitingRow(walkers: List<GroupWalker>) {
    if (walkers.isEmpty()) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(VIcons.clock, null, Modifier.size(16.dp), muted)
        Spacer(Modifier.width(6.dp))
        Text("Waiting for first sync: " + walkers.joinToString { it.name.substringBefore(' ') }, color = muted, fontSize = 13.sp)
    }
}

/** Confetti falling over its box once; nothing under reduced motion. */
@Composable
fun ConfettiBurst(modifier: Modifier = Modifier) {
    if (rememberReducedMotion()) return
    val flakes = remember {
        List(48) { Flake(Random.nextFloat(), Random.nextFloat() - 0.5f, 0.6f + Random.nextFloat(), Random.nextFloat() * 720f - 360f, listOf(gold, cream, sage, burgundyMid)[it % 4]) }
    }
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) { t.animateTo(1f, tween(2200, easing = LinearEasing)) }
    if (t.value >= 1f) return
    Canvas(modifier) {
        flakes.forEach { f ->
            val c = Offset(size.width * (f.x + f.vx * t.value * 0.5f), size.height * (f.vy * t.value * 1.2f) - 10f)
            rotate(f.spin * t.value, c) { drawRect(f.color, Offset(c.x - 4f, c.y - 7f), Size(8f, 14f), alpha = 1f - t.value * 0.6f) }
        }
    }
}

/** A dot that pulses while steps are coming in. */
@Composable
fun LivePulse(absorbing: Boolean, modifier: Modifier = Modifier) {
    val a = if (absorbing && !rememberReducedMotion()) rememberInfiniteTransition(label = "pulse")
        .animateFloat(1f, 0.3f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "alpha").value else 1f
    Box(modifier.alpha(a).background(green, CircleShape))
}

/** One point of the privacy rationale, with a check. */
@Composable
fun RationalePoint(text: String) = Row {
    Icon(VIcons.check, null, Modifier.size(20.dp), burgundy)
    Spacer(Modifier.width(10.dp))
    Text(text, fontSize = 15.sp)
}
