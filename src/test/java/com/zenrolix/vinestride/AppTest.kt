package com.zenrolix.vinestride

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.BindException
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import androidx.startup.InitializationProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import walkboard.WalkServer

/**
 * What the job tests share: the stub walks server (one per test JVM, names kept unique instead of
 * resetting it), MainActivity launched as the host would, and the clock moved until the screen settles.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Compose's UI dispatcher is one per JVM: a callback it posted before Robolectric emptied the last test's
     * looper never runs, and it would wait on it forever. It starts afresh, as in a new process, before the
     * compose rule waits for idle.
     */
    @get:Rule(order = -2)
    val freshUiDispatcher = object : ExternalResource() {
        override fun before() {
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            listOf("choreographer" to Choreographer.getInstance(), "scheduledTrampolineDispatch" to false, "scheduledFrameDispatch" to false)
                .forEach { (name, value) -> AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ui, value) }
            ui.dispatch(EmptyCoroutineContext, Runnable {})
        }
    }

    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    /** What Android does at a process start and Robolectric leaves to the test: the manifest's start-up provider. */
    @Before
    fun startProviders() = startUp(ctx)

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        settle()
        return scenario
    }

    /** Robolectric's clocks move only when told: delays run out and network replies land. */
    fun settle(ms: Long = 3000) {
        repeat((ms / 200).toInt()) {
            // The rule resumes an app coroutine back from the network on its worker, not on the main thread: that part ends
            // before the screen moves on, as on a phone, or the screen may miss what it writes.
            awaitWorkers()
            compose.mainClock.advanceTimeBy(200)
            awaitWorkers()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(40)
        }
        compose.waitForIdle()
        // On a slow machine a network call may still be on its way: its reply, and what that starts, land first.
        awaitWorkers { compose.waitForIdle() }
    }

    /** Waits, 10 s at most, while a coroutine worker runs a task (a network call, or app code resumed there), doing [meanwhile] between looks. */
    private fun awaitWorkers(meanwhile: () -> Unit = {}) {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until && Thread.getAllStackTraces().any { (thread, stack) ->
                thread.name.startsWith("DefaultDispatcher-worker") && stack.any { it.methodName == "executeTask" }
            }) {
            Thread.sleep(20)
            meanwhile()
        }
    }

    /** The first of [nodes], settling up to [times] more seconds while a slow machine's network reply is still on its way. */
    fun appear(times: Int = 10, nodes: () -> SemanticsNodeInteractionCollection): SemanticsNodeInteraction {
        repeat(times) {
            if (nodes().fetchSemanticsNodes().isNotEmpty()) return nodes().onFirst()
            settle(1000)
        }
        return nodes().onFirst().assertExists()
    }

    fun see(text: String) = appear { compose.onAllNodesWithText(text, substring = true) }
    fun said(text: String) = appear { compose.onAllNodesWithContentDescription(text, substring = true) }
    fun seeNone(text: String) = compose.onAllNodesWithText(text, substring = true).assertCountEquals(0)
    fun tap(text: String) = see(text).performClick().also { settle() }
    /** [tap] for a control below the fold of a scrolling screen. */
    fun scrollTap(text: String) = see(text).performScrollTo().performClick().also { settle() }
    /** [tap] and [scrollTap] on the whole text, for a word that other labels hold too. */
    fun press(text: String) = appear { compose.onAllNodesWithText(text) }.performClick().also { settle() }
    fun click(text: String) = appear { compose.onAllNodesWithText(text) }.performScrollTo().performClick().also { settle() }

    /** Me, then its step sources screen. */
    fun openSources() {
        press("Me")
        compose.onNodeWithContentDescription("Open step sources", substring = true).performClick()
        settle()
    }

    /** The app's own account, made through the app's sign-in before the activity starts. */
    fun signUp(name: String = unique("Me")): WalkProfile =
        runBlocking { GroupApi.signIn(ctx, name, PASSCODE, "", register = true, communityAccepted = true) }

    /** A phone in the server's zone (so its today is the server's), with no Health Connect records yet. */
    @Before
    fun freshPhone() {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"))
        (HealthConnectClient::class.java.getDeclaredField("store").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    /**
     * [minutes] before now, [daysAgo] days back, in the server's zone. Early in the day the offsets shrink
     * in step so that they stay on today: the tests may run at any hour.
     */
    fun ago(minutes: Long, daysAgo: Long = 0): Instant {
        val now = ZonedDateTime.now(walkboard.KOLKATA)
        val today = Duration.between(now.truncatedTo(ChronoUnit.DAYS), now).seconds.coerceAtMost(12_000)
        return now.minusDays(daysAgo).minusSeconds(minutes * 60 * today / 12_000).toInstant()
    }

    /** Grants the health permissions as Health Connect's dialog would. */
    fun grantHealth(vararg extra: String) = shadowOf(ctx as Application).grantPermissions(
        *(HcSync.REQUIRED_PERMISSIONS + extra).toTypedArray(),
    )

    /** Steps written by another app, as a phone's health app or a watch does. */
    fun insertSteps(app: String, start: Instant, end: Instant, count: Long) =
        HealthConnectClient.getOrCreate(ctx).insertRecords(
            listOf(StepsRecord(start, null, end, null, count, Metadata(DataOrigin(app)))),
        )

    /** The intent the app last handed to the share sheet (the chooser's inner intent). */
    fun shared(): Intent {
        var started: Intent? = null
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        check(started?.action == Intent.ACTION_CHOOSER) { "no share sheet: $started" }
        @Suppress("DEPRECATION")
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Another walker, talking to the server straight over HTTPS. */
    class Walker(val name: String = unique("Walker"), invite: String = "vineyard") {
        private var token = ""
        val id: Int
        init {
            val reply = call("POST", "/api/auth/register", JSONObject().put("name", name).put("passcode", PASSCODE)
                .put("inviteCode", invite).put("communityVersion", "2026-10-27"))
            token = reply.getString("token")
            id = reply.getJSONObject("user").getInt("id")
        }

        fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
            val c = URL("https://walkboard.example$path").openConnection() as HttpsURLConnection
            c.requestMethod = method
            if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
            return JSONObject(stream.bufferedReader().readText().ifBlank { "{}" })
        }

        /** Posts day totals as the app's sync does. */
        fun walk(vararg days: Pair<String, Long>) = call("POST", "/api/v1/data", JSONObject().put("entries",
            org.json.JSONArray(days.map { (d, s) -> JSONObject().put("date", d).put("steps", s).put("distanceKm", s * 0.0007) }),
        ))
    }

    companion object {
        const val PASSCODE = "pass1234"
        private val seq = AtomicInteger()
        /** The stub server this test JVM started (tests may move its clock). */
        var server: WalkServer? = null
        fun unique(base: String) = "$base${seq.incrementAndGet()}${(100..999).random()}"

        /** Installs the start-up provider (WorkManager); WorkManager's singleton is reset as a new process would be. */
        fun startUp(ctx: Context) {
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
            WorkManagerImpl.setDelegate(null)
            AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${ctx.packageName}.androidx-startup")
        }

        init {
            try {
                server = WalkServer.start()
            } catch (e: BindException) {
                // Already serving from an earlier sandbox of this test JVM.
            }
        }
    }
}
