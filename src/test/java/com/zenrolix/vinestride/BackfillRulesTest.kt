/*
 * Runs the history import directly through Backfill.run over the limited window, without the UI.
 * One test makes the test server's walks clock throw on its first read so one upload fails. It
 * then expects the import to finish, keep the steps and leave the cursor at the window's floor.
 * The other plants an ended token and expects Unauthorized with the cursor untouched.
 */
package com.zenrolix.vinestride

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class BackfillRulesTest : AppTest() {
    private val today get() = LocalDate.now()
    /**
     * Inserts a 30-minute record starting at local noon, so it stays inside one day and one hour.
     */
    private fun walked(daysAgo: Long, steps: Long) = today.minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
        .let { insertSteps("com.sec.android.app.shealth", it, it.plusSeconds(1800), steps) }
    private fun import() = runBlocking { Backfill.run(ctx, Backfill.LIMITED_DAYS) {} }

    @Test
    fun aFailedSendIsRetriedAndTheImportCarriesOn() {
        val me = signUp()
        walked(3, 4200)
        val walks = server!!.walks
        var calls = 0
        // The server fails inside once (500), then works.
        walks.clock = object : Clock() {
            override fun getZone(): ZoneId = walkboard.KOLKATA
            override fun withZone(zone: ZoneId?) = this
            override fun instant(): Instant = if (calls++ == 0) error("busy") else Instant.now()
        }
        // The clock is restored in finally so a failed assertion cannot leave later tests with a
        // broken server.
        val result = try { import() } finally { walks.clock = Clock.system(walkboard.KOLKATA) }
        assertEquals(BackfillResult.Done(0), result)
        assertEquals(4200L, runBlocking { GroupApi.history(ctx, me.id, 10) }.days[today.minusDays(3)]?.steps)
        // The cursor ends 30 days back, the same floor hourFloor gives for LIMITED_DAYS.
        assertEquals(today.minusDays(30).toString(), Prefs(ctx).backfillDayCursor)
        assertEquals("Back to ${today.minusDays(3).year}", Backfill.doneText(Prefs(ctx), 0))
        // Without prefs the text is generic with the skipped count; with prefs it names the year
        // of today minus 3, the only day walked.
        assertEquals("History imported · 2 parts skipped", Backfill.doneText(null, 2))
    }

    @Test
    fun anEndedSessionStopsTheImportAndKeepsTheCursor() {
        Prefs(ctx).token = "ended"
        walked(3, 4200)
        assertEquals(BackfillResult.Unauthorized("Your session has ended. Please sign in again."), import())
        // An empty cursor shows that the unauthorized stop recorded no progress.
        assertEquals("", Prefs(ctx).backfillDayCursor)
    }
}
