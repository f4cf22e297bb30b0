package com.zenrolix.vinestride

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {
    private lateinit var app: AppState
    private lateinit var ads: WalkingAds

    /** Picks up /join/<code> invite links — cold start and while running. */
    private fun acceptJoiningLink(linkIntent: Intent?) {
        val data = linkIntent?.data ?: return
        // Only https links to the invite host are accepted; everything else is ignored.
        if (data.scheme != "https" || data.host != "invites.example") return
        val path = data.path ?: return
        if (!path.startsWith("/join/")) return
        val code = data.lastPathSegment.orEmpty()
        // Codes must be 6–64 lowercase letters, digits or hyphens, or they are dropped silently.
        if (!Regex("[a-z0-9-]{6,64}").matches(code)) return
        Prefs(this).pendingInvite = code
        app.pendingInvite = code
        if (app.signedIn) app.tab = Tab.Groups
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this link, not the launch one.
        setIntent(intent)
        acceptJoiningLink(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bar = SystemBarStyle.light(cream.toArgb(), cream.toArgb())
        enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)

        app = AppState(applicationContext)
        ads = WalkingAds(this).also { it.start() }
        // Must run after app is assigned, because acceptJoiningLink writes to it. A recreated
        // activity keeps the launch intent, whose link was handled already.
        if (savedInstanceState == null) acceptJoiningLink(intent)

        lifecycleScope.launch {
            // Cancelled on pause and restarted on resume, bumping resumeTick each time, then
            // polling every 15 s.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                app.resumeTick++
                while (true) {
                    app.pollHealth()
                    delay(15_000)
                }
            }
        }

        setContent {
            VineTheme {
                CompositionLocalProvider(LocalAds provides ads) {
                    AppRoot(app)
                }
            }
        }
    }

    override fun onDestroy() {
        ads.close()
        super.onDestroy()
    }
}

/**
 * The app's reachable surface. Onboarding when signed out; otherwise a
 * bottom-nav shell. [Crossfade] gives a smooth whole-view handoff between
 * screens. Android's system back is wired: it unwinds
 * page → walker → Today instead of closing the app from a drilled-in view.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun AppRoot(app: AppState) {
    // Signed out, no shell, back handlers or refresh effects are set up.
    if (!app.signedIn) {
        Onboarding(app)
        return
    }

    // Reload the account whenever the refresh tick changes.
    LaunchedEffect(app.refreshTick) { app.loadAccount() }

    // Any non-Today tab is a level above Today in the chain.
    BackHandler(enabled = app.tab != Tab.Today && app.walker == null && app.page == null) {
        // This handler is registered before the one below, and only one of the two can be enabled
        // at a time, so their order never decides which runs.
        app.tab = Tab.Today
    }
    // Secondary page / group walker → one level back.
    BackHandler(enabled = app.walker != null || app.page != null) {
        // Edit Profile closes through its own call rather than clearing the page; other pages
        // clear before the walker, so back from a page opened over a walker returns to that
        // walker.
        if (app.page == Page.EditProfile) app.closeEditProfile()
        else if (app.page != null) app.page = null
        else app.walker = null
    }

    val scope = rememberCoroutineScope()
    // The refresh flag is driven manually; a timeout in onRefresh bounds it
    // and it is cleared no matter how the load ends.
    val refreshing = remember { mutableStateOf(false) }
    val pullState = rememberPullToRefreshState()

    // When no load is running and the pull distance has been quiet for 2.5s
    // while still showing, force-hide the indicator.
    LaunchedEffect(pullState, refreshing.value) {
        // While a load runs the indicator belongs to the box's isRefreshing flag, so the effect
        // bails out; it restarts when the flag flips back to false.
        if (refreshing.value) return@LaunchedEffect // never fight a real load
        // Debounce emits only after the distance holds still for 2500 ms, so an active drag never
        // triggers a hide; a settled value above zero means the indicator is stuck partly shown.
        snapshotFlow { pullState.distanceFraction }
            .debounce(2500)
            .collect { if (it > 0f && !pullState.isAnimating) pullState.animateToHidden() }
    }

    Scaffold(
        containerColor = cream,
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = app.tab == t,
                        // Deselect any open walker/page when switching tab.
                        onClick = { app.walker = null; app.page = null; app.tab = t },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = {
                            Text(
                                t.label,
                                fontWeight = if (app.tab == t) FontWeight.Bold else FontWeight.SemiBold
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = burgundy,
                            selectedTextColor = burgundy,
                            indicatorColor = burgundy.copy(alpha = 0.10f),
                            unselectedIconColor = muted,
                            unselectedTextColor = muted,
                        ),
                    )
                }
            }
        },
    ) { inner ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                // Race the load against a hard timeout.
                scope.launch {
                    refreshing.value = true
                    // On timeout the load is cancelled and null is returned without throwing, so
                    // the spinner drops after at most 45 s; finally also clears the flag on a
                    // thrown error or scope cancellation.
                    try { withTimeoutOrNull(REFRESH_TIMEOUT_MS) { app.refresh() } }
                    finally { refreshing.value = false }
                }
            },
            modifier = Modifier.padding(inner).fillMaxSize(),
            state = pullState,
        ) {
            // Reduced motion makes the crossfade a 0 ms cut.
            val reduced = rememberReducedMotion()
            Crossfade(
                targetState = Triple(app.walker, app.page, app.tab),
                animationSpec = tween(if (reduced) 0 else 220),
                label = "screen",
            ) { (walker, page, t) ->
                when {
                    // Branch order is the back chain in reverse: any page wins over a walker, and
                    // a walker wins over the tab.
                    page == Page.EditProfile -> EditProfileScreen(app)
                    page == Page.Settings -> SettingsScreen(app)
                    page == Page.Duels -> DuelsScreen(app)
                    page == Page.Journey -> JourneyScreen(app)
                    page == Page.Sources -> SourcesScreen(app)
                    // Finishing phone setup returns to Sources rather than closing the page.
                    page == Page.PhoneSetup -> PhoneSetupScreen(app) { app.page = Page.Sources }
                    // Timeline and Compare need their subject set; with it null the branch falls
                    // through to the walker or the tab screen instead of failing on the non-null
                    // assertion.
                    page == Page.Timeline && app.timelineWho != null ->
                        TimelineScreen(app, app.timelineWho!!)
                    page == Page.Compare && app.compareGroup != null ->
                        CompareScreen(app, app.compareGroup!!, app.compareWith)
                    walker != null -> WalkerProfileScreen(app, walker)
                    else -> when (t) {
                        Tab.Today -> TodayScreen(app)
                        Tab.Ranks -> RanksScreen(app)
                        Tab.Groups -> GroupsScreen(app)
                        Tab.Me -> MeScreen(app)
                    }
                }
            }
        }
    }

    FamilySheets(app)
}

// Hard cap on how long a pull-to-refresh load may keep the spinner up.
private const val REFRESH_TIMEOUT_MS = 45_000L
