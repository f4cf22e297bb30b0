/*
 * Works out how far the shared kilometre total has come along a route of stops, then draws it as a
 * tappable home card and as a detail screen. Both composables load a JourneyData through
 * rememberLoad under the same "journey" key and pass it to journeyProgress, which is the one place
 * that sorts stops, counts reached ones and picks the next. Tapping the card sets app.page to
 * Page.Journey, and the back row sets it to null. JourneyBody holds which note is open and gives
 * each StopRow a toggle callback that changes that state.
 */
package com.zenrolix.vinestride

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong

/**
 * A guided trip: [totalKm] long, with [stops] spread along it.
 */
data class Journey(val name: String, val totalKm: Double, val stops: List<JourneyStop>)

/**
 * Legend entries handed to InfoButton on the detail screen, one per icon meaning used in the stop
 * list and header.
 */
private val JourneyInfo = listOf(
    InfoRow(VIcons.groups, "Everyone's km, added up"),
    InfoRow(VIcons.check, "Gold stop: reached, tap to read"),
    InfoRow(VIcons.place, "Burgundy ring: next stop"),
)

/**
 * Counts stops at or below the clamped km as reached and takes the first unreached one as next.
 * Example: stops at 10, 50 and 120, km 60 and totalKm 200 give unlocked 2, current at 50, next at
 * 120, kmToNext 60 and fraction 0.3. With no stops, unlocked is 0 and current and next are both
 * null.
 */
fun journeyProgress(journey: Journey, km: Double): JourneyProgress {
    /**
     * Sorting makes the reached stops a prefix of the list, so index unlocked is the first
     * unreached stop. sortedBy is stable, so stops with equal km keep their list order.
     */
    val stops = journey.stops.sortedBy { it.km }
    val clampedKm = km.coerceAtLeast(0.0)
    val unlocked = stops.count { it.km <= clampedKm }
    /**
     * Null once every stop is reached, because unlocked then equals the list size.
     */
    val next = stops.getOrNull(unlocked)
    // Falls back to a fixed route length when the journey has no positive total.
    val totalKm = journey.totalKm.takeIf { it > 0 } ?: 460.0
    /**
     * getOrNull(unlocked - 1) gives null when nothing is reached, since index -1 is out of range.
     * A km beyond totalKm is clamped, so fraction tops out at 1.
     */
    return JourneyProgress(
        km = clampedKm,
        totalKm = totalKm,
        unlocked = unlocked,
        stopCount = stops.size,
        current = stops.getOrNull(unlocked - 1),
        next = next,
        kmToNext = next?.let { (it.km - clampedKm).coerceAtLeast(0.0) } ?: 0.0,
        fraction = (clampedKm / totalKm).toFloat().coerceIn(0f, 1f),
    )
}

/**
 * Rounds to the nearest whole kilometre before formatting, so 459.6 shows as 460 and 2.5 as 3.
 */
private fun wholeKm(km: Double): String = fmt(km.roundToLong())

// ─────────────────────────────────────────────── Home card

@Composable
fun JourneyCard(app: AppState) {
    // Read during composition so the load lambda can pass it to the GroupApi calls.
    val ctx = LocalContext.current
    // Renders nothing until the route has loaded.
    val (load, _) = rememberLoad(app, "journey") {
        // Both the route and the community total must arrive before a JourneyData exists, so the
        // card never shows a route without a distance.
        JourneyData(
            GroupApi.journey(ctx),
            GroupApi.communityKm(ctx),
        )
    }
    // Loading and Failed both take this early return, so a failed load also hides the card. The
    // retry callback is dropped here.
    val data = (load as? Load.Ready)?.value ?: return

    val progress = journeyProgress(data.journey, data.km)
    val unlocked = progress.unlocked
    val count = progress.stopCount
    val prev = progress.current
    val next = progress.next
    val fraction = progress.fraction

    // Spoken summary used instead of the children's text, e.g. "Estate Route, 2 of 3 stops. At X.
    // 60 kilometres to Y. …". When no next stop exists, it says "Route complete." in place of the
    // distance.
    val a11y = "Estate Route, $unlocked of $count stops. " +
        (if (prev != null) "At ${prev.title}. " else "") +
        (if (next != null) "${fmtKm(progress.kmToNext)} kilometres to ${next.title}. " else "Route complete. ") +
        "Everyone has walked ${fmtKm(progress.km)} of ${wholeKm(progress.totalKm)} kilometres. Open the route"
    // The clip is applied before clickable so the ripple stays inside the rounded corners. Merging
    // descendants lets the a11y string stand for the whole card.
    VCard(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .semantics(mergeDescendants = true) {
                contentDescription = a11y
                role = Role.Button
            }
            .clickable { app.page = Page.Journey },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(VIcons.place, null, Modifier.size(22.dp), burgundy)
            Spacer(Modifier.width(8.dp))
            // Weight gives the title only the leftover width, so the count, the "stops" label and
            // the chevron always fit.
            Text("Estate Route", style = MaterialTheme.typography.titleLarge, maxLines = 1, modifier = Modifier.weight(1f))
            Text(
                "$unlocked/$count",
                fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = serif,
            )
            Spacer(Modifier.width(4.dp))
            Text("stops", fontSize = 12.sp, color = muted)
            Icon(VIcons.chevron, null, Modifier.size(22.dp), burgundy)
        }
        // Names the last reached stop, or "Start" before the first one.
        Text(
            prev?.title ?: "Start",
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Community progress along the whole route.
        GrowBar(fraction, gold, burgundy.copy(alpha = 0.10f), height = 10.dp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(VIcons.groups, null, Modifier.size(14.dp), muted)
            Spacer(Modifier.width(4.dp))
            Text(
                "${fmtKm(progress.km)} / ${wholeKm(progress.totalKm)} km",
                fontSize = 13.sp, color = muted, maxLines = 1, modifier = Modifier.weight(1f),
            )
            // next is null only when every stop is reached, and then a crown replaces the
            // distance.
            if (next != null) {
                Text(
                    next.title,
                    fontSize = 12.sp, color = muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 110.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    fmtKm(progress.kmToNext),
                    fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = serif,
                    color = burgundy, maxLines = 1,
                )
                Spacer(Modifier.width(3.dp))
                Text("km", fontSize = 12.sp, color = muted)
            } else {
                Icon(VIcons.crown, "Route complete", Modifier.size(20.dp), gold)
            }
        }
    }
}

// ─────────────────────────────────────────────── Detail screen
//
// Unreached stops stay as locked, kilometre-marked entries; reached stops reveal their note
// on tap.

@Composable
fun JourneyScreen(app: AppState) {
    val ctx = LocalContext.current
    // Uses the same key and calls as the home card. Unlike the card, it keeps retry for LoadBox.
    val (load, retry) = rememberLoad(app, "journey") {
        JourneyData(
            GroupApi.journey(ctx),
            GroupApi.communityKm(ctx),
        )
    }
    ScreenColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clearing page leaves this screen.
            BackRow { app.page = null }
            Spacer(Modifier.weight(1f))
            InfoButton(JourneyInfo)
        }
        Text("Estate Route", style = MaterialTheme.typography.headlineMedium)
        // LoadBox gets the load state and retry, and hands JourneyBody the loaded data.
        LoadBox(load, retry) { data -> JourneyBody(data) }
    }
}

@Composable
internal fun JourneyBody(data: JourneyData) {
    val progress = journeyProgress(data.journey, data.km)
    // Sorted the same way as in journeyProgress, so list index i lines up with the unlocked count.
    val stops = data.journey.stops.sortedBy { it.km }
    val unlocked = progress.unlocked
    val fraction = progress.fraction

    // The reached stop whose note is open; -1 when none.
    var opened by rememberSaveable { mutableStateOf(unlocked - 1) }

    // Community kilometres up top.
    VCard {
        Row(
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier.semantics(mergeDescendants = true) {
                // One description for the whole merged row, so the icon and the split number and
                // total read as a single sentence.
                contentDescription = "Everyone has walked ${fmtKm(progress.km)} of ${wholeKm(progress.totalKm)} kilometres"
            },
        ) {
            Icon(VIcons.groups, null, Modifier.size(18.dp).padding(bottom = 2.dp), muted)
            Spacer(Modifier.width(8.dp))
            Text(
                fmtKm(progress.km),
                fontSize = 36.sp, fontWeight = FontWeight.Bold, fontFamily = serif,
                color = burgundy, lineHeight = 40.sp, maxLines = 1,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "/ ${wholeKm(progress.totalKm)} km",
                fontSize = 14.sp, color = muted, maxLines = 1, modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        GrowBar(fraction, gold, burgundy.copy(alpha = 0.10f), height = 12.dp)
    }

    // The numbered list of stops, sorted by kilometre.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // opened starts at unlocked - 1, so the latest reached stop shows its note first. With
        // stops at 10, 50 and 120 and 60 km, index 1 opens. Only i == unlocked is marked next, so
        // no stop is next once all are reached.
        stops.forEachIndexed { i, stop ->
            val reached = i < unlocked
            val nextStop = i == unlocked
            // Stops are numbered from 1 for display and the spoken label, while opened compares
            // against the 0-based index.
            StopRow(i + 1, stop, reached, nextStop, opened == i) {
                // Tapping the open stop closes it, and tapping another moves the note there, so at
                // most one note is open.
                opened = if (opened == i) -1 else i
            }
        }
    }
}

/**
 * Draws one stop as a ring, title and km line, plus its note when reached and open. onToggle is
 * attached only to reached rows.
 */
@Composable
private fun StopRow(
    number: Int,
    stop: JourneyStop,
    reached: Boolean,
    next: Boolean,
    open: Boolean,
    onToggle: () -> Unit,
) {
    // Reached stops toggle their note; unreached ones are inert.
    val status = if (reached) "reached" else if (next) "next" else "locked"
    // The clip comes before the background so the white fill of reached rows follows the corners.
    // Unreached rows get neither border nor clickable, so they expose no click action.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (reached) Color.White else Color.Transparent)
            .then(
                if (reached) Modifier.border(BorderStroke(1.dp, hairline), RoundedCornerShape(14.dp))
                else Modifier,
            )
            .semantics(mergeDescendants = true) {
                // E.g. "Stop 3, Cellar, 120 kilometres, next". The note is added only while a
                // reached stop is open.
                contentDescription = "Stop $number, ${stop.title}, ${wholeKm(stop.km)} kilometres, $status" +
                    (if (reached && open) ". ${stop.note}" else "")
            }
            .then(
                if (reached) Modifier.clickable(
                    role = Role.Button,
                    onClickLabel = if (open) "Hide note" else "Read note",
                    onClick = onToggle,
                ) else Modifier,
            ),
    ) {
        // Keeps each row at least 56dp tall whatever the title length.
        Row(
            modifier = Modifier
                .heightIn(min = 56.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reached rings fill gold, the next ring gets a burgundy edge.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(if (reached) gold else Color.White, CircleShape)
                    .border(
                        if (next) 2.dp else 1.5.dp,
                        if (reached) gold else if (next) burgundy else ink.copy(alpha = 0.25f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A reached ring shows a check on gold, and any other ring shows its stop number.
                if (reached) Icon(VIcons.check, null, Modifier.size(18.dp), Color.White)
                else Text(
                    "$number", fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    color = if (next) burgundy else muted,
                )
            }
            Text(
                stop.title,
                fontSize = 16.sp,
                fontWeight = if (reached || next) FontWeight.Bold else FontWeight.Normal,
                color = if (reached) ink else muted,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            Text("${wholeKm(stop.km)} km", fontSize = 13.sp, color = muted, maxLines = 1)
        }
        // Expanded note of a reached stop.
        if (reached && open) {
            Text(
                stop.note,
                fontSize = 14.sp, color = ink,
                modifier = Modifier.padding(start = 12.dp + 32.dp + 12.dp, end = 12.dp, bottom = 14.dp),
            )
        }
    }
}
