/*
 * Drives the history import end to end through the sources screen, with step records placed a
 * chosen number of days back. The tests check that only the last 30 days upload until the history
 * permission is granted through the activity-result flow. They also check that server errors pause
 * the import and that resuming skips a refused slice. The pure date helpers that split the work
 * into chunks are checked too. Uploaded days are read back through GroupApi.history.
 */
package com.zenrolix.vinestride

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackfillTest : AppTest() {
    private val health = "com.sec.android.app.shealth"
    private val today get() = LocalDate.now()

    /** Steps walked at noon, [daysAgo] days back, within one hour. */
    private fun walked(daysAgo: Long, steps: Long) = today.minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
        .let { insertSteps(health, it, it.plusSeconds(3000), steps) }

    /** The import runs on its own clock: settle until [text] shows. */
    private fun waitFor(text: String) = appear(200) { compose.onAllNodesWithText(text, substring = true) }

    /**
     * Returns null when the server has no entry for that day, which tells an unimported day from
     * an imported one.
     */
    private fun serverDay(id: Int, daysAgo: Long) = runBlocking { GroupApi.history(ctx, id, 500) }.days[today.minusDays(daysAgo)]?.steps

    @Test
    fun importsTheLast30DaysThenAllHistoryOnceAllowed() {
        val me = signUp()
        walked(40, 4000)
        walked(400, 7000)
        grantHealth()
        launch()
        openSources()
        // Without the history permission: the last 30 days only, and a way to allow the rest.
        waitFor("Allow past data")
        see("about the last 30 days")
        // 40 days back lies outside the 30-day window, so nothing for that day has been uploaded
        // yet.
        assertNull(serverDay(me.id, 40))
        scrollTap("Allow past data")
        // The request went out as an activity for result; the history permission is granted before
        // RESULT_OK is delivered, so the app's handler sees it granted.
        scenario.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult
            grantHealth(HcSync.HISTORY_PERMISSION)
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent())
        }
        settle(1000)
        see("Importing your history")
        waitFor("Back to ${today.minusDays(400).year}")
        assertEquals(listOf(4000L, 7000L), listOf(serverDay(me.id, 40), serverDay(me.id, 400)))
        val old = today.minusDays(400)
        // At 400 days the record is above the 1825-day hour floor, so it is uploaded hourly too
        // and the hours sum to 7000.
        assertEquals(7000L, runBlocking { GroupApi.series(ctx, me.id, "hour", old, old) }.points.sumOf { it.steps })
    }

    @Test
    fun serverErrorPausesThenResumeSkipsARefusedSlice() {
        val me = signUp()
        walked(100, 3000)
        walked(400, 7000)
        grantHealth(HcSync.HISTORY_PERMISSION)
        val walks = server!!.walks
        // A server that fails inside: every upload answers 500.
        walks.clock = object : Clock() {
            override fun getZone(): ZoneId = walkboard.KOLKATA
            override fun withZone(zone: ZoneId?) = this
            // Every read of the server clock throws, so each upload gets a 500 and the import
            // pauses.
            override fun instant(): Instant = error("clock stopped")
        }
        try {
            launch()
            waitFor("History import paused")
            see("The server refused part of the import (500).")
            // A server 200 days behind refuses the newest year as future days: that slice is skipped.
            walks.clock = Clock.fixed(Instant.now().minusSeconds(200 * 86_400L), walkboard.KOLKATA)
            tap("Resume import")
            openSources()
            waitFor("Back to ${today.minusDays(400).year} · 1 part skipped")
        } finally {
            // Restored whatever happens, so later tests see the real clock.
            walks.clock = Clock.system(walkboard.KOLKATA)
        }
        assertEquals(listOf(null, 7000L), listOf(serverDay(me.id, 100), serverDay(me.id, 400)))
    }

    @Test
    fun chunksRunNewestFirstDownToTheFloor() {
        val day = LocalDate.of(2026, 12, 18)
        // From 18 Dec 2026, FULL_DAYS sets the day floor at 1 Jan 2010 and the hour floor 1825
        // days back; LIMITED_DAYS sets the hour floor 30 days back.
        assertEquals(LocalDate.of(2010, 1, 1), Backfill.dayFloor(day, Backfill.FULL_DAYS))
        assertEquals(day.minusDays(1825), Backfill.hourFloor(day, Backfill.FULL_DAYS))
        assertEquals(day.minusDays(30), Backfill.hourFloor(day, Backfill.LIMITED_DAYS))
        val floor = day.minusDays(40)
        // With the floor 40 days back and 31-day chunks, the first chunk is day-31..day and the
        // next is clipped to floor..day-31. Once the start reaches the floor, nextChunk returns
        // null and the loop ends.
        assertEquals(Chunk(day.minusDays(31), day), Backfill.nextChunk(day, floor, 31))
        assertEquals(Chunk(floor, day.minusDays(31)), Backfill.nextChunk(day.minusDays(31), floor, 31))
        assertNull(Backfill.nextChunk(floor, floor, 31))
    }
}
