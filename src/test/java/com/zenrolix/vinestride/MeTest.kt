/*
 * Signs up, saves profile extras, grants health access and inserts four days of steps from a
 * health app. It then checks the Me tab's photo ring, place, streak, weekday and trophy text. It
 * also checks the month image shared through the FileProvider, and that the sync pill and the
 * Timeline, Compare and Duels buttons open their pages.
 */
package com.zenrolix.vinestride

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeTest : AppTest() {
    private fun described(text: String) = compose.onNodeWithContentDescription(text, substring = true)

    @Test
    fun meShowsSyncedWeekTrophiesAndOpensItsPages() {
        val me = signUp()
        runBlocking { GroupApi.saveProfileExtras(ctx, me.name, "Vines and hills", "Evening strolls", "Pune", null) }
        grantHealth()
        // One insert of 12,000 steps for each day offset from 0 to 3 gives the four goal days
        // behind "4-day streak" and "4 goal days".
        for (n in 0L..3L) insertSteps("com.sec.android.app.shealth", ago(90, n), ago(60, n), 12_000)
        launch()
        // A longer settle than usual, so the synced steps are on screen before the checks.
        settle(6000)
        press("Me")
        described("Your photo. 12,000 of 10,000 steps today").assertExists()
        see("Evening strolls")
        described("From Pune").assertExists()
        described("4-day streak").assertExists()
        described("${serverToday().format(DateTimeFormatter.ofPattern("EEE"))}: 12,000 steps, goal met").assertExists()
        see("Longest streak")
        see("4 goal days in the last 12 weeks")
        // Share month: a PNG in the cache, handed through the FileProvider.
        click("Share month")
        settle()
        val send = shared()
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.zenrolix.vinestride.files", uri.authority)
        // The shared file is named after the current month, and the same name is checked under
        // /share/ in the URI and in the cache directory.
        val png = "vine-stride-${YearMonth.from(serverToday())}.png"
        assertEquals("/share/$png", uri.path)
        assertTrue(File(ctx.cacheDir, "share/$png").length() > 0)
        // The sync pill opens the step sources; Timeline, Compare and Duels open their pages.
        described("Last synced").performClick()
        settle()
        see("Health Connect")
        tap("Back")
        click("Timeline")
        see("This week")
        tap("Back")
        click("Compare")
        see("Together")
        tap("Back")
        click("Duels")
        see("Record")
    }
}
