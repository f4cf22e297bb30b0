package com.zenrolix.vinestride

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
        val bar = SystemBarStyle.light(Cream.toArgb(), Cream.toArgb())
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
