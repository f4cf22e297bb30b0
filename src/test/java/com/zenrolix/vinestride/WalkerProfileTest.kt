/*
 * UI checks of a group member's profile, built from steps posted straight to the server, and of
 * the actions it offers. The first test checks today's count, rank, best day, the week bars and
 * the nudge text that is shared. The second test makes a walker's last upload two days old so the
 * profile offers a fix, then reports and blocks that walker.
 */
package com.zenrolix.vinestride

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Clock
import java.time.Duration
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import walkboard.KOLKATA

class WalkerProfileTest : AppTest() {
    private fun described(text: String) = compose.onNodeWithContentDescription(text, substring = true)
    /**
     * The text of the last share intent; the test fails when there is none.
     */
    private fun sharedText() = shared().getStringExtra(Intent.EXTRA_TEXT)!!

    @Test
    fun profileShowsHeroTilesWeekAndNudges() {
        signUp()
        val code = runBlocking { GroupApi.create(ctx, unique("Profile")) }.inviteCode
        val ana = Walker(unique("Ana"), code)
        val t = serverToday()
        ana.walk(t.toString() to 6000L, t.minusDays(1).toString() to 11_000L)
        grantHealth()
        insertSteps("com.sec.android.app.shealth", ago(120), ago(60), 1000)
        launch()
        press("Groups")
        click(ana.name)
        described("6,000 steps today").assertExists()
        // Rank 1 because the member's 6,000 today beats the 1,000 read from Health Connect.
        described("Rank 1 of 2").assertExists()
        see("11k")
        described("${t.minusDays(1).format(DateTimeFormatter.ofPattern("EEE"))}: 11,000 steps").assertExists()
        // The member uploaded today, so no fix is offered.
        seeNone("Send fix")
        click("Nudge")
        assertEquals("Hi ${ana.name}! You're on 6,000 steps today. Fancy a short walk to top it up? (Vine & Stride)", sharedText())
        scrollTap("Back")
        // Your own card opens the Me tab, not a profile.
        click("You")
        described("Your photo.").assertExists()
    }

    @Test
    fun staleWalkerGetsTheFixAndCanBeReportedAndBlocked() {
        signUp()
        val code = runBlocking { GroupApi.create(ctx, unique("Stale")) }.inviteCode
        val ben = Walker(unique("Ben"), code)
        val walks = server!!.walks
        // The server's clock runs two days behind only for this upload, so the walker's last sync
        // looks two days old; the finally block restores it.
        walks.clock = Clock.offset(Clock.system(KOLKATA), Duration.ofDays(-2))
        try { ben.walk(serverToday().minusDays(2).toString() to 5000L) } finally { walks.clock = Clock.system(KOLKATA) }
        launch()
        press("Groups")
        click(ben.name)
        click("Send fix")
        assertTrue(sharedText().startsWith("Hi ${ben.name}, your Vine & Stride steps haven't synced since "))
        click("Report")
        described("Harassment or bullying").performClick()
        press("Send report")
        see("Report received")
        compose.onNodeWithText("Done").performClick()
        click("Block")
        // The last Block node is the confirming button, after the first one opened it.
        compose.onAllNodesWithText("Block").onLast().performClick()
        settle()
        seeNone(ben.name)
    }
}
