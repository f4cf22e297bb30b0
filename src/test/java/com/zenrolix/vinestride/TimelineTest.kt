package com.zenrolix.vinestride

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class TimelineTest : AppTest() {
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick().also { settle() }
    private fun chart(text: String) = compose.onNodeWithContentDescription(text, substring = true).assertExists()

    @Test
    fun timelineLevelsAndPages() {
        signUp()
        val code = runBlocking { GroupApi.create(ctx, unique("Timeline")) }.inviteCode
        val ana = Walker(unique("Ana"), code)
        val t = serverToday()
        ana.walk(t.toString() to 5000L, t.minusDays(7).toString() to 7000L, t.minusYears(1).toString() to 9000L)
        ana.call("POST", "/api/v1/data", JSONObject().put("entries", JSONArray())
            .put("hours", JSONArray().put(JSONObject().put("hour", "${t}T09").put("steps", 2000))))
        launch()
        compose.onNodeWithText("Groups").performClick()
        settle()
        try {
            click(ana.name)
            click("Timeline")
            chart("Steps per day, This week: total 5,000")
            compose.onNodeWithContentDescription("Earlier").performClick()
            settle()
            chart("Steps per day, Last week: total 7,000")
            compose.onNodeWithContentDescription("Later").performClick()
            settle()
            click("Hour")
            chart("Steps per hour, Today: total 2,000")
            click("Week")
            chart("Steps per week")
            chart("total 12,000")
            click("Month")
            chart("Steps per month, ${t.year}:")
            click("Year")
            chart("Steps per year, ${t.year - 4} – ${t.year}: total 21,000")
            // History starts within these five years, so there is no older page.
            compose.onNodeWithContentDescription("Earlier").assertIsNotEnabled()
        } catch (e: Throwable) {
            println(compose.onRoot().printToString()); throw e
        }
    }

    @Test
    fun windowsPageBackAndStopAtToday() {
        val t = LocalDate.of(2026, 12, 18) // a Friday
        val lastWeek = compareWindow(Level.Day, t, 1)
        assertEquals(LocalDate.of(2026, 12, 7) to LocalDate.of(2026, 12, 13), lastWeek.from to lastWeek.to)
        assertEquals(LocalDate.of(2026, 12, 14) to t, requestRange(compareWindow(Level.Day, t, 0), t))
        val weeks = compareWindow(Level.Week, t, 1)
        assertEquals(8, weeks.buckets.size)
        assertEquals(LocalDate.of(2026, 8, 31) to LocalDate.of(2026, 10, 25), weeks.from to weeks.to)
        assertEquals("2025", compareWindow(Level.Month, t, 1).title)
        assertEquals("2017 – 2021", compareWindow(Level.Year, t, 1).title)
        assertEquals(listOf("2026-12-17T00", "2026-12-17T23"), compareWindow(Level.Hour, t, 1).buckets.map { it.key }.let { listOf(it.first(), it.last()) })
        assertEquals(false to true, hasOlderPage(lastWeek, null) to hasOlderPage(lastWeek, LocalDate.of(2026, 12, 6)))
        assertEquals(listOf(0L, 5L, 0L, 0L, 0L, 0L, 0L), valuesFor(lastWeek, listOf(SeriesPoint("2026-12-08", 5, 0.0, 1))))
    }
}
