/*
 * Renders the signed-in walker's own tab in two stages. MeScreen waits for the profile in app.me.
 * MeBody then starts a second load that fetches the summary, a year of history and a weekly series
 * for the best week, and copies the goal into app.goal. The header draws at once from live steps
 * and fallbacks. The progress body appears only when that second load is ready. ShareMonthButton
 * builds a month recap on tap and hands it to the share sheet off the main thread.
 */
package com.zenrolix.vinestride

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Me" tab: own profile header, sync state, links to timeline, compare and duels, month share. */
@Composable
fun MeScreen(app: AppState) = ScreenColumn {
    // MeBody composes only once app.me is Ready; a failed profile load retries through
    // app::reload.
    LoadBox(app.me, app::reload) { profile ->
        MeBody(app, profile)
    }
}

@Composable
private fun MeBody(app: AppState, profile: WalkProfile) {
    val context = LocalContext.current
    // The calls run in order because history and series both need summary.userId. Any failure here
    // except the caught best-week errors fails the whole progress load.
    val (load, reload) = rememberLoad(app, "me-progress") {
        val summary = GroupApi.summary(context)
        val history = GroupApi.history(context, summary.userId, 365)
        // History has the goal; reuse it for the progress ring.
        app.goal = history.goalSteps
        // The series range runs from Backfill.HISTORY_START to the server's date, not the
        // device's.
        val today = serverToday()
        var best: Long? = null
        // Best week is optional. A 401 is rethrown so an expired login still fails the load. Other
        // ApiError statuses and IOException leave best as null.
        try {
            val weekly = GroupApi.series(
                context, summary.userId, "week", Backfill.HISTORY_START, today,
            )
            best = bestWeekOf(weekly.points)
        } catch (e: ApiError) {
            if (e.status == 401) throw e
        } catch (_: IOException) {
            // best week is optional; keep the rest of the data
        }
        MeData(summary, history, best)
    }
    // This is null until the load is Ready, so the header falls back to app state meanwhile.
    val progressData = (load as? Load.Ready)?.value
    // The goal is taken from the ready history first, then the goal an earlier load stored in
    // app.goal, then 10,000.
    val goalSteps = progressData?.history?.goalSteps ?: app.goal ?: 10_000
    // Live totals win only when their source is not None. For example, with no live source and a
    // summary of 4,200, the ring shows 4,200; with neither, it shows 0.
    val stepsToday = app.live?.takeIf { it.total.source != StepSource.None }?.total?.steps
        ?: progressData?.summary?.steps
        ?: 0L
    // Header row: ring avatar (tap to edit) + name/status/city + Settings gear.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .clickable(
                    onClickLabel = "Edit profile",
                    role = Role.Button,
                    onClick = { app.openEditProfile() },
                ),
        ) {
            AvatarRing(
                name = profile.name,
                color = profile.color.ifBlank { "#5D7A4E" },
                progress = stepsToday.toFloat() / goalSteps.coerceAtLeast(1),
                size = 76.dp,
                stroke = 6.dp,
                contentDescription = "Your photo. ${fmt(stepsToday)} of ${fmt(goalSteps)} steps today",
                photoUrl = profile.photoUrl,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(profile.name, style = MaterialTheme.typography.headlineMedium, maxLines = 1)
            // Status needs profileUi and text. Otherwise, including a blank status with profileUi
            // on, a non-blank bio is shown instead.
            if (app.profileUi && profile.status.isNotBlank()) {
                Text(profile.status, color = ink, fontSize = 14.sp, maxLines = 2)
            } else if (profile.bio.isNotBlank()) {
                Text(profile.bio, color = muted, fontSize = 13.sp, maxLines = 2)
            }
            if (app.profileUi && profile.city.isNotBlank()) CityLine(profile.city)
            // sync state at a glance; tap opens Source settings
            Pill(
                text = if (app.lastSyncAt > 0) shortTime(app.lastSyncAt) else "–",
                modifier = Modifier.padding(top = 6.dp),
                icon = VIcons.heart,
                iconTint = if (app.canSync) green else amber,
                contentDescription = if (app.lastSyncAt > 0)
                    "Last synced ${shortTime(app.lastSyncAt)}. Open step sources"
                else "Never synced. Open step sources",
                onClick = { app.page = Page.Sources },
            )
        }
        // gear: opens Settings
        IconButton(
            onClick = { app.page = Page.Settings },
            modifier = Modifier.size(48.dp),
        ) {
            Icon(
                VIcons.gear, "Settings",
                tint = ink,
                modifier = Modifier.size(22.dp),
            )
        }
        InfoButton(MeInfo)
    }
    HistoryNote(app)
    // This is null while groups are not Ready or when selectedGroup returns null, which hides
    // Compare.
    val myGroup = (app.groups as? Load.Ready)?.value?.let { app.selectedGroup(it) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton("Timeline", {
            // Steps and km are 0 here because the walker only identifies the user for the
            // timeline.
            app.openTimeline(GroupWalker(
                id = profile.id, name = profile.name, steps = 0, km = 0.0,
                color = profile.color, photoUrl = profile.photoUrl,
            ))
        }, Modifier.weight(1f))
        // compare only shows when a group is selected
        if (myGroup != null) {
            SecondaryButton("Compare", { app.openCompare(myGroup, null) }, Modifier.weight(1f))
        }
        SecondaryButton("Duels", { app.page = Page.Duels }, Modifier.weight(1f))
    }
    // The progress body (week, share month, trophies, progress) appears once its load is ready.
    LoadBox(load, reload) { data ->
        meContent(data)
    }
}

/**
 * These are the legend rows for the header's InfoButton.
 */
private val MeInfo = listOf(
    InfoRow(VIcons.gear, "Gear: goal, sync, privacy"),
    InfoRow(VIcons.snow, "Snowflake: forgives a missed day"),
    InfoRow(VIcons.check, "Earn one every 5 goal days"),
    InfoRow(VIcons.share, "Share month: picture to send"),
    InfoRow(VIcons.heart, "Heart: last step sync"),
    InfoRow(VIcons.check, "Dots: goal met this week"),
    InfoRow(VIcons.ranks, "Squares: last 12 weeks"),
)

/**
 * Shares the current month's recap as a picture via the share sheet.
 */
@Composable
fun ShareMonthButton(history: WalkerHistory, today: LocalDate) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    SecondaryButton("Share month", {
        // the recap is built on tap; sharing runs on the IO dispatcher
        scope.launch {
            try {
                val recap = monthRecap(
                    history.days, history.goalSteps, YearMonth.from(today), today,
                )
                withContext(Dispatchers.IO) {
                    shareMonthRecap(context, recap)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // This runs back on the scope's dispatcher after withContext, so the Toast is
                // shown from there.
                Toast.makeText(context, "Could not share", Toast.LENGTH_SHORT).show()
            }
        }
    }, Modifier.fillMaxWidth())
}
