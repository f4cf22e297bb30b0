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
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.DateFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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
    val then = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
    val today = LocalDate.now()
    // Compares dates in the device zone; the server zone from serverToday is not used here.
    return if (then.toLocalDate() == today)
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at))
    else then.format(DateTimeFormatter.ofPattern("d MMM"))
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

/**
 * App-wide state and its actions, observed by the UI.
 */
class AppState(private val context: Context) {

    val prefs = Prefs(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ---- Authentication and navigation ----
    var signedIn by mutableStateOf(prefs.token.isNotBlank()); private set
    var notice by mutableStateOf<String?>(null)
    // An invite waiting to be accepted.
    var pendingInvite by mutableStateOf(prefs.pendingInvite)
    var tab by mutableStateOf(Tab.Today)
    /**
     * The prefs store -1 for none. takeIf maps any id of 0 or less to null.
     */
    private var chosenGroupId by mutableStateOf(prefs.selectedGroup.takeIf { it > 0 })

    /** The chosen group, also stored in prefs (-1 when none). */
    var selectedGroupId: Int?
        get() = chosenGroupId
        set(value) {
            chosenGroupId = value
            // Writing through keeps the choice across restarts; null is stored as -1.
            prefs.selectedGroup = value ?: -1
        }
    var createFamilyOpen by mutableStateOf(false)
    var inviteGroup by mutableStateOf<WalkGroup?>(null)

    /** The walker whose card is open. */
    var walker by mutableStateOf<GroupWalker?>(null)

    /** A full-screen destination pushed above the tabs. */
    var page by mutableStateOf<Page?>(null)
    var timelineWho by mutableStateOf<GroupWalker?>(null)
    var compareGroup by mutableStateOf<WalkGroup?>(null)
    var compareWith by mutableStateOf<Int?>(null)

    /** Remembered while Edit profile is open, so its Back returns to Settings when opened from there. */
    private var editReturn: Page? = null

    // ---- Profile availability ----
    var profileOff by mutableStateOf(false); private set

    val profileUi: Boolean get() = !profileOff && (me as? Load.Ready)?.value?.profileKnown == true

    fun openEditProfile() {
        // Only Settings is remembered. From any other page, closing returns to the tabs with page
        // null.
        editReturn = page.takeIf { it == Page.Settings }
        // The walker card is closed so it does not show over the edit page.
        walker = null
        page = Page.EditProfile
    }

    fun closeEditProfile() {
        page = editReturn
        editReturn = null
    }

    /**
     * True when the walks service does not offer profiles (503, 404 or 501).
     * Flipping [profileOff] hides the feature instead of doing that in every
     * screen that saw the error.
     */
    fun profileUnavailable(e: Throwable): Boolean {
        handle(e)
        // Only these statuses disable profiles for the rest of the session; signOut turns them
        // back on. A 401 is routed to sign-out by handle() first.
        val unavailable = e is ApiError && (e.status == 503 || e.status == 404 || e.status == 501)
        if (unavailable) profileOff = true
        return unavailable
    }

    fun openTimeline(who: GroupWalker) { timelineWho = who; page = Page.Timeline }

    fun openCompare(group: WalkGroup, with: Int? = null) {
        compareGroup = group
        compareWith = with
        page = Page.Compare
    }

    // ---- Health Connect ----
    var hcStatus by mutableStateOf<Int?>(null); private set   // null until probed
    var hcGranted by mutableStateOf(false); private set
    /** True when Health Connect offers history access. */
    var hcHistoryAvailable by mutableStateOf(false); private set
    /** True once the history permission is granted. */
    var hcHistoryGranted by mutableStateOf(false); private set

    var backfill by mutableStateOf<BackfillUi>(
        // "Done" past the 30 day window; "Limited" when only that window was imported.
        when {
            // The thresholds here mirror startBackfill: a span over 30 days restores as Done, and
            // 1 to 30 days as Limited. doneText gets 0 skipped because the count is not stored.
            prefs.backfillSpan > Backfill.LIMITED_DAYS -> BackfillUi.Done(Backfill.doneText(prefs, 0))
            prefs.backfillSpan > 0 -> BackfillUi.Limited
            else -> BackfillUi.Idle
        }
    )
        private set

    private var backfillJob: Job? = null

    // Earliest time a paused backfill may retry on its own; a forced start skips it.
    private var backfillRetryAt = 0L

    // ---- Steps (on-device) ----
    var autoSync by mutableStateOf(prefs.autoSync); private set
    var live by mutableStateOf<LiveSteps?>(null); private set
    /** True when the passive hardware step sensor can record for today. */
    var sensorActive by mutableStateOf(false); private set

    /** Health Connect is installed and usable. */
    val hcAvailable: Boolean get() = hcStatus == HealthConnectClient.SDK_AVAILABLE

    /**
     * Either Health Connect with permission or the hardware step sensor is enough to sync.
     */
    val canSync: Boolean get() = (hcAvailable && hcGranted) || sensorActive

    val liveSteps: Long? get() = live?.total?.steps
    var lastSyncAt by mutableLongStateOf(prefs.lastSyncAt); private set
    var syncing by mutableStateOf(false); private set
    var syncError by mutableStateOf<String?>(null); private set
    private var lastSyncDays = -1

    var refreshTick by mutableIntStateOf(0); private set

    /** Bumped when safety settings change, so screens re-read them. */
    var safetyTick by mutableIntStateOf(0); private set

    /** Bumped on resume so screens can re-read their data. */
    var resumeTick by mutableIntStateOf(0)

    // ---- Core data ----
    var me by mutableStateOf<Load<WalkProfile>>(Load.Loading)
    var groups by mutableStateOf<Load<List<WalkGroup>>>(Load.Loading)

    // ---- Update ----
    // Restored from the last check; kept only when newer and from a trusted URL.
    var update by mutableStateOf(
        UpdateInfo(prefs.updateCode, prefs.updateName, prefs.updateUrl)
            .takeIf { it.versionCode > 17 && it.url.isNotBlank() && UpdateCheck.trusted(it.url) }
    )
        private set
    var updateCheckedAt by mutableLongStateOf(prefs.updateCheckedAt)
        private set

    /** Fetch unconditionally when true, otherwise honour the recent-check window. */
    suspend fun checkForUpdate(force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        // Skip when checked within the hour or tried within five minutes.
        if (!force && updateTriedAt != 0L &&
            (now - prefs.updateCheckedAt < UPDATE_CHECK_EVERY_MS ||
                now - updateTriedAt < 300_000L)
        ) return true
        // This is stamped before the fetch, so a failed fetch still holds off the next unforced
        // try for five minutes.
        updateTriedAt = now
        // On a failed fetch the stored update and the check time stay as they were.
        val checked = UpdateCheck.fetch() ?: return false
        prefs.updateCheckedAt = System.currentTimeMillis()
        updateCheckedAt = prefs.updateCheckedAt
        prefs.updateCode = checked.versionCode
        prefs.updateName = checked.versionName
        prefs.updateUrl = checked.url
        // The raw fields are stored even when not newer; the restore in the initializer filters
        // them again.
        update = checked.takeIf { it.versionCode > 17 }
        return true
    }
    private var updateTriedAt = 0L
    // The daily goal, once fetched.
    var goal by mutableStateOf<Int?>(null)

    // ---- Health Connect ----

    /** Re-reads Health Connect and sensor state, refreshes today's total, syncs once
     *  per open and starts the history import. */
    suspend fun pollHealth() {
        checkForUpdate()
        hcStatus = HcSync.sdkStatus(context)
        hcGranted = HcSync.hasPermissions(context)
        sensorActive = StepSensor.active(context)
        refreshHistoryAccess()
        // Turn auto-sync off when background sync is no longer possible.
        if (autoSync && !HcSync.canSyncInBackground(context)) {
            updateAutoSync(false)
        }
        updateLiveSteps()
        // syncedOnOpen limits the automatic sync to once per sign-in. finishOnboarding sets it to
        // skip this sync right after sign-in, and signOut clears it.
        if (!syncedOnOpen && signedIn && canSync) {
            syncedOnOpen = true
            sync()
        }
        // This runs after the sync, and startBackfill itself checks sign-in, access and the retry
        // window.
        startBackfill()
    }

    private suspend fun refreshHistoryAccess() {
        hcHistoryAvailable = HcSync.historyAvailable(context)
        // Without history access there is nothing to grant.
        hcHistoryGranted = if (hcHistoryAvailable) HcSync.hasHistoryPermission(context) else false
    }

    /** After the step permission is granted: re-read history access and import. */
    fun onPermissionResult(granted: Boolean) {
        hcGranted = granted
        scope.launch {
            refreshHistoryAccess()
            startBackfill(force = true)
        }
    }

    /** After the background-read grant: report whether it took and finish the import. */
    fun onHistoryResult() {
        scope.launch {
            refreshHistoryAccess()
            startBackfill(force = true)
        }
    }

    /** Imports history once, up to the span the current access allows. Skips when an
     *  import is running or the stored span already covers it. */
    fun startBackfill(force: Boolean = false) {
        // One import at a time. A second call while running returns here rather than starting a
        // parallel job.
        if (backfillJob?.isActive == true) return
        if (!signedIn || !hcAvailable || !hcGranted) return
        if (!force && System.currentTimeMillis() < backfillRetryAt) return
        val target = Backfill.spanDays(hcHistoryGranted)
        // The stored span is how many days are already imported. It only grows, so reaching the
        // target makes this a no-op until signOut resets it.
        if (prefs.backfillSpan >= target) return
        backfillJob = scope.launch {
            backfill = BackfillUi.Running("Importing your history", 0f)
            when (val r = Backfill.run(context, target) { backfill = it }) {
                is BackfillResult.Done -> {
                    // Only a span of 36,500 days or more counts as a full import. A shorter target
                    // is reported as Limited, even when it completes.
                    backfill = if (target >= Backfill.FULL_DAYS)
                        BackfillUi.Done(Backfill.doneText(prefs, r.skipped))
                    else BackfillUi.Limited
                    refreshTick++
                }
                is BackfillResult.Paused -> {
                    backfill = BackfillUi.Paused(r.message)
                    // A paused import waits five minutes before startBackfill runs it again on its
                    // own. Forced calls from the permission results ignore this.
                    backfillRetryAt = System.currentTimeMillis() + 300_000
                }
                // The session is gone: return to the login screen with the message.
                is BackfillResult.Unauthorized -> signOut(r.message)
            }
        }
    }

    private suspend fun updateLiveSteps() {
        live = HcSync.todayTotal(context)
    }

    /** Re-reads the source state and today's total. */
    suspend fun recheck() {
        hcStatus = HcSync.sdkStatus(context)
        hcGranted = HcSync.hasPermissions(context)
        refreshHistoryAccess()
        sensorActive = StepSensor.active(context)
        updateLiveSteps()
    }

    /**
     * Sends the last seven days.
     * Null on success or when a sync is already running; otherwise the error message.
     */
    suspend fun sync(): String? {
        // Calls that overlap a running sync return null, which callers read as success.
        if (syncing) return null
        syncing = true
        syncError = null
        // A hang past 40 seconds becomes a retryable error, and syncing is cleared even when the
        // call is cancelled or throws, so a later sync is not blocked.
        val result = try {
            withTimeoutOrNull(SYNC_TIMEOUT_MS) { HcSync.syncNow(context) }
                ?: SyncResult.Error("Sync took too long. Please try again.", true)
        } finally { syncing = false }
        lastSyncAt = prefs.lastSyncAt
        updateLiveSteps()
        return when (result) {
            is SyncResult.Success -> {
                lastSyncDays = result.days
                refreshTick++
                null
            }
            is SyncResult.Error -> {
                syncError = result.message
                if (result.unauthorized) signOut(result.message)
                result.message
            }
        }
    }

    fun syncedMessage(): String =
        if (lastSyncDays == 0) "No steps on this phone yet, so nothing was sent."
        else "Synced the last 7 days."

    /** Sync then bump the refresh tick so screens reload. */
    suspend fun refresh() {
        // With no source to sync from, screens still reload from the server.
        if (!canSync) { refreshTick++; return }
        // sync() already bumps refreshTick on success, so only the failure path bumps it here.
        // Without this, a success would reload twice.
        if (sync() == null) return
        refreshTick++
    }

    /** Bump the refresh tick without syncing. */
    fun reload() { refreshTick++ }

    /** Loads the user and group list, recording failures rather than throwing. */
    suspend fun loadAccount() {
        // The name is stored only when the fetch succeeds.
        me = attempt { GroupApi.me(context).also { prefs.userName = it.name } }
        groups = attempt { GroupApi.groups(context) }
    }

    // ---- Errors ----

    /** Runs a fetch and folds the outcome into a [Load], routing 401s to sign-out. */
    suspend fun <T> attempt(block: suspend () -> T): Load<T> = try {
        Load.Ready(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        handle(e)
        Load.Failed(message(e))
    }

    /** Runs an action, reporting a failure through [onError]: [mapError]'s text for an API error, else [message]. */
    suspend fun guard(onError: (String) -> Unit, mapError: (ApiError) -> String?, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handle(e)
            onError((e as? ApiError)?.let(mapError) ?: message(e))
        }
    }

    /** A 401 means the session ended: send the user back to sign-in. */
    fun handle(e: Throwable) {
        if (e is ApiError && e.status == 401) signOut("Your session has ended. Please sign in again.")
    }

    /** A readable message for any error. Connectivity failures become a plain
     *  "no connection" line; anything else falls back to its own message. */
    fun message(e: Throwable): String =
        if (e is UnknownHostException || e is ConnectException || e is SocketTimeoutException) {
            "No connection. Check your internet and try again."
        } else {
            (e.message ?: "Please try again.").replaceFirstChar { it.uppercase() }
        }

    // ---- Auto-sync ----

    fun updateAutoSync(on: Boolean) {
        autoSync = on
        prefs.autoSync = on
        AutoSync.setEnabled(context, on)
    }

    // ---- Onboarding ----

    /** Called when sign-in succeeds: open the dashboard without the on-open sync. */
    fun finishOnboarding() {
        notice = null
        syncedOnOpen = true
        tab = Tab.Today
        signedIn = true
        refreshTick++
    }

    /** After the profile step's sign-in: keep the profile, drop the handled invite and any notice. */
    fun completeAuth(user: WalkProfile, name: String, invite: String?) {
        me = Load.Ready(user)
        pendingInvite = ""
        notice = null
    }

    // ---- Sign out ----

    fun signOut(reason: String? = null) {
        // Cancel first so a running import cannot write backfill state after the reset below.
        backfillJob?.cancel()
        prefs.resetBackfill()
        backfill = BackfillUi.Idle
        // Clearing the token matches the startup check: signedIn starts true only when the stored
        // token is not blank.
        prefs.token = ""
        prefs.userName = ""
        PhotoLoader.clear()
        profileOff = false
        editReturn = null
        // This also disables AutoSync for the device, not just the flag.
        updateAutoSync(false)
        notice = reason
        signedIn = false
        me = Load.Loading
        groups = Load.Loading
        // The setter also writes -1 to prefs, so the next account does not inherit this group.
        selectedGroupId = null
        createFamilyOpen = false
        inviteGroup = null
        walker = null
        page = null
        timelineWho = null
        compareGroup = null
        tab = Tab.Today
        goal = null
        syncedOnOpen = false
        syncError = null
    }

    // ---- Walker navigation ----

    /** Opens a walker's card; tapping yourself goes to the Me tab instead. */
    fun openWalker(w: GroupWalker) {
        val myId = (me as? Load.Ready)?.value?.id
        // Tapping your own entry switches to the Me tab and clears any card or page. Until the
        // profile has loaded, every walker opens as a card.
        if (myId != null && w.id == myId) {
            walker = null
            page = null
            tab = Tab.Me
        } else {
            walker = w
        }
    }

    // ---- Helpers ----

    fun selectedGroup(list: List<WalkGroup>): WalkGroup? =
        list.firstOrNull { it.id == selectedGroupId }
            ?: list.filter { !it.isDefault }.maxByOrNull { it.id }
            ?: list.firstOrNull()

    private var syncedOnOpen = false

    /** Safety changed: drop cached images and re-read everything. */
    fun safetyChanged() {
        // Images are dropped and groups reset to Loading, so nothing stale shows while screens
        // re-read.
        PhotoLoader.clear()
        groups = Load.Loading
        safetyTick++
        reload()
    }
}
