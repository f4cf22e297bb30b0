package com.zenrolix.vinestride

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : AppTest() {
    private val health = "com.sec.android.app.shealth"
    private fun noonOf(daysAgo: Long) = serverToday().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()

    @Test
    fun syncPostsTheLastSevenDaysThenScreensReload() {
        val me = signUp()
        val family = runBlocking { GroupApi.create(ctx, unique("Fam")) }
        val friend = Walker(invite = family.inviteCode)
        // My steps, as the friend's board of our group shows them.
        fun board(range: String): Long = friend.call("GET", "/api/groups/${family.id}?range=$range").getJSONArray("rows")
            .let { rows -> (0 until rows.length()).map(rows::getJSONObject).first { it.getInt("userId") == me.id }.getLong("steps") }
        grantHealth()
        // History already imported, so only the sync posts.
        Prefs(ctx).backfillSpan = Backfill.LIMITED_DAYS
        insertSteps(health, noonOf(8), noonOf(8).plusSeconds(3600), 9000)
        insertSteps(health, noonOf(6), noonOf(6).plusSeconds(3600), 3000)
        insertSteps(health, ago(40), ago(30), 1200)
        launch()
        settle(6000)
        // On open: today and the 6 days before it, not the 8th day back.
        assertEquals(1200L, board("today"))
        assertEquals(4200L, board("week"))
        assertEquals(4200L, board("all"))
        // From the sync chip, then from the hero ring; Today reloads the board each time.
        insertSteps(health, ago(25), ago(20), 300)
        tap("Synced")
        assertEquals(1500L, board("today"))
        said("${me.name}, 1,500 steps")
        insertSteps(health, ago(15), ago(10), 200)
        compose.onNodeWithContentDescription("Double tap to sync now", substring = true).performClick()
        settle()
        assertEquals(1700L, board("today"))
        settle()
        said("${me.name}, 1,700 steps")
    }

    @Test
    fun refusedUploadShowsRetryAndNoSourceSaysWhy() {
        signUp()
        grantHealth()
        insertSteps(health, ago(40), ago(30), 800)
        // A server whose today is in 2020 refuses today's entry as a future day.
        val walks = server!!.walks
        walks.clock = Clock.fixed(Instant.parse("2020-01-01T06:00:00Z"), walkboard.KOLKATA)
        try {
            launch()
            see("Retry")
            said("The server refused the upload (400)")
        } finally {
            walks.clock = Clock.system(walkboard.KOLKATA)
        }
        tap("Retry")
        see("Synced")
        // Without Health Connect's grant and with no step counter, the chip leads to Settings and a sync says why.
        shadowOf(ctx as android.app.Application).denyPermissions(*HcSync.REQUIRED_PERMISSIONS.toTypedArray())
        openSources()
        scrollTap("Sync now")
        see("Health Connect permission not granted")
    }

    @Test
    fun aSyncCancelledOnItsWayLeavesTheNextOneFree() {
        signUp()
        grantHealth()
        val app = AppState(ctx)
        runBlocking {
            // The screen that started it goes away while the sync waits on the server.
            launch(start = CoroutineStart.UNDISPATCHED) { app.sync() }.cancelAndJoin()
            insertSteps(health, ago(40), ago(30), 700)
            assertEquals(null, app.sync())
        }
        assertEquals(700L, runBlocking { GroupApi.summary(ctx) }.steps)
    }

    @Test
    fun healthConnectWinsADayWithStepsElseTheSensorFillsIn() {
        val d = LocalDate.of(2026, 3, 2)
        val days = (0L..3L).map(d::plusDays)
        val merged = HcSync.mergeEntries(
            listOf(HcDay(days[0], 5000, 3.5), HcDay(days[1], 0, 1.2), HcDay(days[2], 0, null)),
            mapOf(days[0] to 9999L, days[1] to 800L, d.minusDays(1) to 700L),
            days,
        )
        assertEquals(listOf(DayEntry(days[0], 5000, 3.5), DayEntry(days[1], 800, 1.2)), merged)
    }
}
