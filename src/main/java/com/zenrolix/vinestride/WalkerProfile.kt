/*
 * Renders one walker's profile screen from a list row. WalkerProfileScreen loads a year of that
 * walker's history, and where a group is selected, their place in it; it builds a ProfileData from
 * that and draws a header from the loaded profile, falling back to the list row's fields until it
 * arrives. LoadBox then hands the ProfileData to ProfileBody, which shows today's goal progress,
 * rank and streak, summary tiles, the week's bars, longer history and actions. Navigation state
 * lives on AppState: clearing app.walker leaves the profile, and blocking also clears app.page.
 * NudgeButtons ends both the never-synced branch and the full body.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

/**
 * Legend rows handed to the InfoButton in the screen's top bar, pairing each icon used on the
 * profile with a short explanation.
 */
private val ProfileInfo = listOf(
    InfoRow(VIcons.today, "Ring: progress to own goal"),
    InfoRow(VIcons.ranks, "Arrow: places since yesterday"),
    InfoRow(VIcons.flame, "Flame: goal-day streak"),
    InfoRow(VIcons.snow, "Snowflake: forgives a missed day"),
    InfoRow(VIcons.check, "Earn one every 5 goal days"),
    InfoRow(VIcons.heart, "Heart: last step sync"),
)

/**
 * Shows a place icon beside the city name, kept to one line.
 */
@Composable
fun CityLine(city: String, modifier: Modifier = Modifier) {
    // Merging descendants makes a screen reader announce the row once as "From <city>"; the icon
    // has a null description so it adds nothing of its own.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = "From $city"
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(VIcons.place, null, Modifier.size(15.dp), tint = burgundy)
        Spacer(Modifier.width(4.dp))
        Text(city, color = muted, fontSize = 13.sp, maxLines = 1)
    }
}

/**
 * Shows a heart pill with the last sync time, coloured amber when isStale reports the sync as
 * stale and green otherwise.
 */
@Composable
fun SyncStatus(lastSyncAt: Instant?, modifier: Modifier = Modifier) {
    val stale = isStale(lastSyncAt)
    // Falls back to a dash both when there is no sync time and when shortTime returns null for it.
    val label = if (lastSyncAt == null) "–" else shortTime(lastSyncAt.toEpochMilli()) ?: "–"
    Pill(
        label, modifier, icon = VIcons.heart,
        color = if (stale) amber else green,
        textColor = if (stale) amber else greenText,
        contentDescription = if (lastSyncAt == null) "Never synced"
            else "Last synced $label",
    )
}

@Composable
fun WalkerProfileScreen(app: AppState, walker: GroupWalker) {
    val context = LocalContext.current
    // Only set when the signed-in user has finished loading.
    val myId = (app.me as? Load.Ready)?.value?.id
    // Profile payload: the walker's full record plus their rank in the
    // selected group, the place change since yesterday and the group size.
    val (load, retry) = rememberLoad(app, walker.id) {
        // Failures here and in dayLines are not caught inside the block, unlike the walkers fetch
        // below, so they end the load as a whole.
        val hist = GroupApi.history(context, walker.id, days = 365)
        val g = (app.groups as? Load.Ready)?.value?.let(app::selectedGroup)
        // Without a group, or when the walkers fetch fails, the profile
        // still loads, just without a rank.
        val walkers = if (g != null) {
            runCatching { GroupApi.walkers(context, g.id, "today") }.getOrNull()
        } else null
        // Only walkers who have synced at least once count towards the rank and the group size.
        val active = walkers.orEmpty().filter { it.lastSyncAt != null }
        // A one-based place among the synced walkers: if the walker is third in the list r is 3,
        // and if absent indexOfFirst gives -1 so r becomes 0, meaning no rank.
        val r = active.indexOfFirst { it.id == walker.id } + 1
        // Day lines are only fetched when there is a group, the walkers call succeeded and the
        // walker has a place, otherwise an empty map is used.
        val lines = if (g != null && walkers != null && r > 0) {
            GroupApi.dayLines(context, g.id, lineIds(walkers, walker.id), serverToday())
        } else emptyMap()
        // Place change since yesterday, from the day lines.
        val change =
            if (r > 0) placeChange(walkers.orEmpty(), lines, walker.id, serverToday()) else null
        // Rank is stored as null rather than 0 when the walker has no place; the last field is the
        // count of synced walkers, used as the "of" in the rank text.
        ProfileData(
            hist,
            r.takeIf { it > 0 },
            change,
            active.size,
        )
    }

    ScreenColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clearing the walker returns to the previous screen; blocking also clears the page,
            // closing the profile entirely.
            BackRow { app.walker = null }
            Spacer(Modifier.weight(1f))
            InfoButton(ProfileInfo)
        }
        // Null until the load is ready, so every header field below falls back to what the list
        // row already carries.
        val profile = (load as? Load.Ready)?.value?.history?.user
        // Report/block actions; blocking closes the profile.
        SafetyActions(app, "user", walker.id, walker.name, onBlocked = {
            app.walker = null
            app.page = null
        })
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank loaded colour is treated like a missing one and falls back to the list row's
            // colour.
            val tint = profile?.color?.takeIf(String::isNotBlank) ?: walker.color
            Avatar(
                walker.name, tint, 64, profile?.photoUrl ?: walker.photoUrl,
                contentDescription = "Photo of ${walker.name}",
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Loaded profile fields when present; fall back to the
                // list row's color and name meanwhile.
                Text(profile?.name ?: walker.name, style = MaterialTheme.typography.headlineMedium)
                // Status, city and bio are each drawn only when present and not blank.
                profile?.status?.takeIf(String::isNotBlank)?.let {
                    Text(it, color = ink, fontSize = 14.sp, maxLines = 2)
                }
                profile?.city?.takeIf(String::isNotBlank)?.let { CityLine(it) }
                profile?.bio?.takeIf(String::isNotBlank)?.let {
                    Text(it, color = muted, fontSize = 13.sp)
                }
                // Prefers the freshly loaded sync time, and otherwise uses the list row's.
                SyncStatus((load as? Load.Ready)?.value?.history?.lastSyncAt ?: walker.lastSyncAt)
            }
        }
        // The body only ever receives the finished ProfileData; loading and retry are left to
        // LoadBox.
        LoadBox(load, retry) { d ->
            ProfileBody(app, d, walker)
        }
    }
}

@Composable
private fun ProfileBody(
    app: AppState,
    d: ProfileData,
    walker: GroupWalker,
) {
    val context = LocalContext.current
    val hist = d.history
    val first = walker.name.substringBefore(' ')

    // A walker who never synced gets a waiting row and the nudges
    // instead of empty stats.
    when {
        // Only a walker with no sync time and no history days takes this branch; the early return
        // skips every section below.
        hist.lastSyncAt == null && hist.days.isEmpty() -> {
            WaitingRow(listOf(walker))
            NudgeButtons(walker, steps = 0, lastSyncAt = null)
            return
        }
    }

    val today = serverToday()
    // A day with no entry counts as 0 steps and 0 km.
    val stat = hist.days[today]
    val steps = stat?.steps ?: 0L
    // Clamped to at least 1 so the division below cannot divide by zero.
    val goal = hist.goalSteps.coerceAtLeast(1)
    // Can exceed 1: 12,000 steps against an 8,000 goal gives 1.5, drawn as 150%.
    val fraction = steps.toFloat() / goal

    // Hero: today's progress to the goal, then rank and streak.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = burgundy,
        contentColor = cream,
    ) {
        Row(
            Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            GoalRing(
                fraction, 112.dp, 11.dp,
                cream.copy(alpha = .16f),
                gold,
                "${fmt(steps)} of ${fmt(goal.toLong())} steps",
            ) {
                // toInt truncates, so 0.999 shows as 99% and the ring only reads 100% once the
                // goal is actually reached.
                Text(
                    "${(fraction * 100).toInt()}%",
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = serif,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) {
                        contentDescription = "${fmt(steps)} steps today"
                    },
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        fmt(steps), fontFamily = serif, fontWeight = FontWeight.Bold,
                        fontSize = 36.sp, lineHeight = 40.sp, maxLines = 1,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        "steps", color = cream.copy(alpha = .85f), fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                Text(
                    "${fmtKm(stat?.km ?: 0.0)} km",
                    color = cream.copy(alpha = .85f), fontSize = 14.sp,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The rank and its change are left out entirely when the walker has no place
                    // in the selected group.
                    if (d.rank != null) {
                        Row(
                            modifier = Modifier.semantics(mergeDescendants = true) {
                                contentDescription = "Rank ${d.rank} of ${d.ofCount}"
                            },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                "#${d.rank}", fontFamily = serif, fontWeight = FontWeight.Bold,
                                fontSize = 22.sp,
                            )
                            Delta(d.change, onBurgundy = true)
                        }
                    }
                    StreakChip(hist.streakDays, hist.streakFreezes, bg = cream, textColor = sage)
                }
            }
        }
    }

    // At a glance
    val monthKm = hist.days.values
        .filter { it.date.year == today.year && it.date.month == today.month }
        .sumOf { it.km }
    Row(
        Modifier.height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BigTile(
            hist.streakDays.toString(), "Streak", Modifier.weight(1f),
            icon = VIcons.flame, iconTint = gold, valueSize = 24, unit = "days",
            shields = hist.streakFreezes,
        )
        // The best single day across the whole loaded history; null when there are no days, shown
        // as 0.
        val bestValue = hist.days.values.maxOfOrNull { it.steps }
        BigTile(
            fmtShort(bestValue ?: 0L), "Best", Modifier.weight(1f),
            icon = VIcons.star, iconTint = goldText, valueSize = 24, unit = "steps",
        )
        BigTile(
            fmtKm(monthKm), "Month", Modifier.weight(1f),
            valueSize = 24, unit = "km",
        )
    }

    // Week: the last seven days against the goal, with the average
    // steps a day over full days.
    val week = (6 downTo 0).map { offset ->
        val day = today.minusDays(offset.toLong())
        hist.days[day] ?: DayStat(day, 0, 0.0)
    }
    VCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Week", Modifier.weight(1f), fontSize = 17.sp,
                style = MaterialTheme.typography.titleMedium,
            )
            // The number is announced as a full sentence, not bare digits.
            Text(
                fmtShort(completeWeeks(hist.days, today).first / 7),
                fontFamily = serif, fontWeight = FontWeight.Bold, fontSize = 28.sp,
                modifier =
                    Modifier.semantics {
                        contentDescription =
                            "Average ${fmt(completeWeeks(hist.days, today).first / 7)} steps a day over full days"
                    },
            )
            Spacer(Modifier.width(4.dp))
            Column(verticalArrangement = Arrangement.Top) {
                Text("avg", color = muted, fontSize = 11.sp, lineHeight = 12.sp)
                Text("steps/day", color = muted, fontSize = 11.sp, lineHeight = 12.sp, maxLines = 1)
            }
        }
        WeekBars(week, goal)
    }

    // Longer views of the walker's history.
    ProgressSections(hist, false)

    // Actions
    val group = (app.groups as? Load.Ready)?.value?.let(app::selectedGroup)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SecondaryButton("Timeline", { app.openTimeline(walker) }, Modifier.weight(1f))
        if (group != null) {
            SecondaryButton("Compare", { app.openCompare(group, walker.id) }, Modifier.weight(1f))
        }
    }
    // Whether the duel sheet is open is local to this composable; the sheet's dismiss callback
    // closes it again.
    var showDuelSheet by remember { mutableStateOf(false) }
    SecondaryButton("Duel", { showDuelSheet = true }, Modifier.fillMaxWidth())
    if (showDuelSheet) {
        ChallengeSheet(app, walker) { showDuelSheet = false }
    }

    // One-tap nudge, plus the sync fix when the data looks stale.
    NudgeButtons(walker, steps, hist.lastSyncAt)
}

@Composable
private fun NudgeButtons(walker: GroupWalker, steps: Long, lastSyncAt: Instant?) {
    val context = LocalContext.current
    // Takes the text before the first space as the first name, so "Ann Lee" becomes "Ann"; a name
    // with no space is used whole.
    val first = walker.name.substringBefore(' ')
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PrimaryButton("Nudge", {
            // With steps already logged the message quotes the count, e.g. "You're on 3,200 steps
            // today"; with none it simply suggests a walk.
            val text = if (steps > 0) {
                "Hi $first! You're on ${fmt(steps)} steps today. Fancy a short walk to top it up? (Vine & Stride)"
            } else {
                "Hi $first! Fancy a walk today? I'll see your steps on Vine & Stride."
            }
            // Sent through the system share flow, asking for WhatsApp first.
            shareText(context, text, "Nudge $first", preferWhatsApp = true)
        })
        // Offer the sync fix when the walker never synced or the last sync is stale.
        if (lastSyncAt == null || isStale(lastSyncAt)) {
            // Full width with a 52dp minimum height, so it fills the row below the nudge.
            SecondaryButton(
                "Send fix",
                {
                    shareText(
                        context,
                        syncFixText(walker.name, lastSyncAt),
                        "Send the sync fix",
                    )
                },
                Modifier.fillMaxWidth().heightIn(min = 52.dp),
            )
        }
    }
}
