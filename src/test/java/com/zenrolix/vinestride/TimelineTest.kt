/*
 * Drives another group member's timeline through each level and page. It checks totals in the
 * chart's content description against steps posted straight to the server.
 */
package com.zenrolix.vinestride

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test

class TimelineTest : AppTest() {
    private fun chart(text: String) = compose.onNodeWithContentDescription(text, substring = true).assertExists()

    @Test
    fun timelineLevelsAndPages() {
        signUp()
        val code = runBlocking { GroupApi.create(ctx, unique("Timeline")) }.inviteCode
        val ana = Walker(unique("Ana"), code)
        val t = serverToday()
        ana.walk(t.toString() to 5000L, t.minusDays(7).toString() to 7000L, t.minusYears(1).toString() to 9000L)
        // Hourly steps with no daily entries: the day level below still totals 5,000, so hours are
        // not added to days.
        ana.call("POST", "/api/v1/data", JSONObject().put("entries", JSONArray())
            .put("hours", JSONArray().put(JSONObject().put("hour", "${t}T09").put("steps", 2000))))
        launch()
        press("Groups")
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
        // 5,000 today plus 7,000 from a week back. The steps a year back lie outside the week
        // level's window but inside the five years shown at Year, which add up to 21,000.
        chart("total 12,000")
        click("Month")
        // Only the title is checked, because whether the earlier days fall in this year depends on
        // the date.
        chart("Steps per month, ${t.year}:")
        click("Year")
        chart("Steps per year, ${t.year - 4} – ${t.year}: total 21,000")
        // History starts within these five years, so there is no older page.
        compose.onNodeWithContentDescription("Earlier").assertIsNotEnabled()
    }
}
