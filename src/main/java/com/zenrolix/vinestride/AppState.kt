package com.zenrolix.vinestride

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import java.text.DateFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date

private const val HEALTH_CONNECT_PLAY_URL =
    "https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"

const val PRIVACY_URL = "https://app-site.example/privacy.html"

const val SYNC_TIMEOUT_MS = 40_000L

/**
 * Runs [block] through [AppState.attempt], reloading when [keys], the retry counter or the app's
 * refresh/safety ticks change. Returns the current state and a retry callback.
 */
@Composable
fun <T> rememberLoad(app: AppState, vararg keys: Any?, block: suspend () -> T): Pair<Load<T>, () -> Unit> {
    var retry by remember { mutableIntStateOf(0) }
    // Keying on safetyTick resets state to Loading; a refreshTick change reruns the load but keeps
    // the shown data.
    var state by remember(*keys, app.safetyTick) { mutableStateOf<Load<T>>(Load.Loading) }
    LaunchedEffect(*keys, retry, app.refreshTick, app.safetyTick) {
        // Only a failure is cleared to Loading, so a refresh keeps showing earlier data until the
        // new result arrives.
        if (state is Load.Failed) state = Load.Loading
        state = app.attempt(block)
    }
    // Remembered once so callers get a stable lambda; bumping retry restarts the LaunchedEffect.
    val retryLoad = remember<() -> Unit> { { retry++ } }
    return state to retryLoad
}

/** Requests Health Connect permissions, or opens its Play Store page when it isn't available. */
@Composable
fun rememberHcConnect(app: AppState, onResult: (Boolean) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) { granted: Set<String> ->
        val ok = HcSync.REQUIRED_PERMISSIONS.all { it in granted }
        app.onPermissionResult(ok)
        onResult(ok)
    }
    return {
        if (app.hcAvailable) {
            launcher.launch(HcSync.permissionsToRequest(context))
        } else if (!openUrl(context, HEALTH_CONNECT_PLAY_URL)) {
            onResult(false)
        }
    }
}

fun openUrl(context: Context, url: String): Boolean = try {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    true
} catch (e: ActivityNotFoundException) {
    false
}

/** Today's date in the server's time zone (Asia/Kolkata). */
fun serverToday(): LocalDate = LocalDate.now(ZoneId.of("Asia/Kolkata"))

/** Shares plain text, directly to WhatsApp when preferred and installed, else via a chooser. */
fun shareText(context: Context, text: String, title: String, preferWhatsApp: Boolean = false) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    try {
        // getLaunchIntentForPackage returning null means WhatsApp is not installed, so the chooser
        // is used.
        val target = if (preferWhatsApp &&
            context.packageManager.getLaunchIntentForPackage("com.whatsapp") != null
        ) {
            Intent(send).setPackage("com.whatsapp")
        } else {
            Intent.createChooser(send, title)
        }
        context.startActivity(target)
    } catch (e: ActivityNotFoundException) {
        // Falls back to the chooser if WhatsApp refuses the intent; a second failure is swallowed.
        runCatching { context.startActivity(Intent.createChooser(send, title)) }
    }
}

fun syncFixText(name: String, at: Instant?): String {
    // Greets by the first word of the name; a name with no space is used whole.
    val first = name.substringBefore(' ')
    val gap = if (at == null) "haven't synced yet"
    else "haven't synced since ${syncedLabel(at.toEpochMilli()).removePrefix("synced ")}"
    return "Hi $first, your Vine & Stride steps $gap. A 1-minute fix:\n" +
        "1. Open Vine & Stride \u203a Me \u203a Phone setup and follow the steps.\n" +
        "Samsung: Samsung Health \u203a Settings \u203a Health Connect \u203a allow Steps.\n" +
        "OnePlus: Settings \u203a Battery \u203a Vine & Stride \u203a Allow background activity.\n" +
        "Xiaomi/Poco: App info \u203a Autostart on, Battery saver \u203a No restrictions.\n" +
        "2. Open the app once so it syncs."
}

fun hcStatusText(app: AppState): String = when {
    app.hcStatus == null -> "Checking Health Connect\u2026"
    app.hcAvailable && app.hcGranted -> "Connected \u00b7 steps and distance"
    app.hcAvailable -> "Installed \u00b7 permission not granted yet"
    // A provider update is reported apart, since the app is present but cannot be used yet.
    app.hcStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
        "Health Connect needs an update before it can be used."
    else -> "Health Connect is not installed on this device."
}

/** True when never synced or the last sync is at least 3 hours old. */
fun isStale(at: Instant?): Boolean =
    at == null || Duration.between(at, Instant.now()).toHours() >= 3
fun isDaytime(): Boolean {
    val h = LocalTime.now().hour
    // Hours 8 to 21 inclusive in device time, so up to 21:59.
    return h in 8..21
}

fun lastSyncedLabel(at: Instant?): String {
    if (at == null) return "never synced"
    return "last ${syncedLabel(at.toEpochMilli())}"
}

/** Compact timestamp for list rows — `10:42 am` today, `12 Jul` for older ones. */
fun shortTime(at: Long): String {
    val then = Instant.ofEpochMilli(at).atZone(java.time.ZoneId.systemDefault())
    val today = LocalDate.now()
    // Compares dates in the device zone; the server zone from serverToday is not used here.
    return if (then.toLocalDate() == today)
        java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date(at))
    else then.format(java.time.format.DateTimeFormatter.ofPattern("d MMM"))
}

/** Plain "synced …" label: local time today, date + time otherwise, e.g. "synced 14:32". */
fun syncedLabel(at: Long): String {
    // Zero or a negative value stands for no sync, before any formatting.
    if (at <= 0) return "never synced"
    val then = Calendar.getInstance().apply { timeInMillis = at }
    val now = Calendar.getInstance()
    // Year and day-of-year must both match, so the same day a year ago still shows the date.
    val sameDay = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    val pattern = if (sameDay) DateFormat.getTimeInstance(DateFormat.SHORT)
    else DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    return "synced " + pattern.format(Date(at))
}
