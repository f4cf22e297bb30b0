package com.zenrolix.vinestride

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlinx.coroutines.launch

private val DuelsInfo = listOf(
    InfoRow(VIcons.flame, "Most steps over the days wins"),
    InfoRow(VIcons.clock, "Waiting: they haven't answered yet"),
    InfoRow(VIcons.check, "Record: duels won and lost"),
)

// Day counts the challenge sheet offers.
private val DUEL_DAYS = listOf(3, 7, 14)

private val DuelDay = DateTimeFormatter.ofPattern("d MMM")

/** A duel's state for this user, from its status, role, winner and steps. */
fun duelView(duel: Duel, today: LocalDate): DuelView = when (duel.status) {
    DuelStatus.Open -> if (duel.iAmChallenger) DuelView.Waiting else DuelView.Incoming
    // The last day counts as one day left.
    DuelStatus.Live -> DuelView.Live(
        duel.mySteps - duel.theirSteps,
        duel.ends?.let { ChronoUnit.DAYS.between(today, it).toInt() + 1 }?.coerceAtLeast(0) ?: 0,
    )
    DuelStatus.Done -> when (duel.winner) {
        null -> DuelView.Draw
        duel.foe.id -> DuelView.Lost
        else -> DuelView.Won
    }
    DuelStatus.Declined -> DuelView.Declined
}

fun duelLabel(view: DuelView, foe: String): String = when (view) {
    DuelView.Waiting -> "Waiting for $foe"
    DuelView.Incoming -> "$foe challenged you"
    is DuelView.Live -> (if (view.gap >= 0) "Ahead by ${fmt(view.gap)}" else "Behind by ${fmt(abs(view.gap))}") +
        " · ${view.daysLeft} day${if (view.daysLeft == 1) "" else "s"} left"
    DuelView.Won -> "You won"
    DuelView.Lost -> "You lost"
    DuelView.Draw -> "Draw"
    DuelView.Declined -> "Declined"
}

fun duelsScreenFresh(fresh: MutableState<DuelList?>, list: DuelList) {
    fresh.value = list
}

@Composable
fun DuelsScreen(app: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val (load, retry) = rememberLoad(app, "duels") { GroupApi.duels(context) }
    // The list fetched after an answer shows until the next load.
    val fresh = remember(load) { mutableStateOf<DuelList?>(null) }
    ScreenColumn {
        BackRow { app.page = null }
        TitleRow("Duels", DuelsInfo)
        LoadBox(load, retry) { loaded ->
            val list = fresh.value ?: loaded
            VCard {
                Text("Record", style = MaterialTheme.typography.titleMedium, fontSize = 17.sp)
                Text(
                    "${list.wins} won · ${list.losses} lost",
                    fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = serif, color = burgundy,
                )
            }
            if (list.duels.isEmpty()) EmptyIcon(VIcons.flame, "No duels yet. Challenge a walker from their profile")
            val today = serverToday()
            list.duels.forEach { duel ->
                DuelRow(duel, duelView(duel, today)) { action ->
                    scope.launch {
                        val result = app.attempt { answerDuelRefresh(context, duel, action, fresh) }
                        if (result is Load.Failed) Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}

@Composable
private fun DuelRow(duel: Duel, view: DuelView, onAnswer: (String) -> Unit) {
    val first = duel.foe.name.substringBefore(' ')
    VCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(duel.foe.name, duel.foe.color.ifBlank { "#5D7A4E" }, 40, null)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(duel.foe.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                val dates = listOfNotNull(duel.starts, duel.ends).joinToString(" – ") { it.format(DuelDay) }
                if (dates.isNotEmpty()) Text(dates, fontSize = 12.sp, color = muted)
            }
        }
        Text("You ${fmt(duel.mySteps)} · $first ${fmt(duel.theirSteps)} steps", fontSize = 14.sp)
        duel.taunt?.takeIf(String::isNotBlank)?.let { Text("“$it”", fontSize = 13.sp, color = muted) }
        Text(
            duelLabel(view, first),
            fontSize = 15.sp, fontWeight = FontWeight.Bold,
            color = when (view) {
                DuelView.Won -> greenText
                DuelView.Lost, DuelView.Declined -> muted
                else -> burgundy
            },
        )
        if (view == DuelView.Incoming) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton("Decline", { onAnswer("decline") }, Modifier.weight(1f))
                SecondaryButton("Accept", { onAnswer("accept") }, Modifier.weight(1f))
            }
        }
    }
}

/** Today's card: live and incoming duels in brief; nothing when there are none. */
@Composable
fun DuelsCard(state: AppState) {
    val context = LocalContext.current
    val (load, _) = rememberLoad(state, "duels-card") { GroupApi.duels(context) }
    val today = serverToday()
    val shown = (load as? Load.Ready)?.value?.duels.orEmpty()
        .map { it to duelView(it, today) }
        .filter { (_, view) -> view is DuelView.Live || view == DuelView.Incoming }
    if (shown.isEmpty()) return
    VCard(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .clickable(role = Role.Button, onClickLabel = "Open duels") { state.page = Page.Duels },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(VIcons.flame, null, Modifier.size(22.dp), burgundy)
            Spacer(Modifier.width(8.dp))
            Text("Duels", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            Icon(VIcons.chevron, null, Modifier.size(22.dp), burgundy)
        }
        shown.take(3).forEach { (duel, view) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(duel.foe.name, fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1f))
                Text(duelLabel(view, duel.foe.name.substringBefore(' ')), fontSize = 13.sp, color = muted, maxLines = 1)
            }
        }
    }
}

fun challengeSheetBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

fun challengeSheetError(error: MutableState<String?>, value: String?) {
    error.value = value
}

fun challengeSheetDays(days: MutableState<Int>): Int = days.value

// A blank taunt is left out of the challenge.
fun challengeSheetTaunt(taunt: MutableState<String>): String? = taunt.value.trim().ifEmpty { null }

/** Text for a failed challenge; null keeps the server's own message (such as an unknown name). */
fun challengeError(status: Int): String? =
    if (status >= 500) "Could not send the challenge right now. Please try again later." else null

/** The walker profile's Duel sheet: days, optional taunt, send. A failure keeps it open. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ChallengeSheet(app: AppState, walker: GroupWalker, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val days = remember { mutableStateOf(DUEL_DAYS.first()) }
    val taunt = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = cream) {
        Column(
            Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Duel ${walker.name}", style = MaterialTheme.typography.headlineMedium)
            Text("Most steps over the days wins.", fontSize = 14.sp, color = muted)
            TabRow(DUEL_DAYS, days.value, { "$it days" }) { days.value = it }
            OutlinedTextField(
                taunt.value, { if (it.length <= 140) taunt.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Taunt (optional)") },
                singleLine = true,
                colors = fieldColors(),
            )
            PrimaryButton("Send challenge", loading = busy.value, onClick = {
                scope.launch { sendChallenge(app, busy, error, context, walker, onDismiss, days, taunt) }
            })
            error.value?.let { Text(it, color = errorRed, fontSize = 14.sp) }
        }
    }
}
