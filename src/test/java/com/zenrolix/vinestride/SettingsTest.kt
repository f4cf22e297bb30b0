package com.zenrolix.vinestride

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsTest : AppTest() {
    private fun openSettings() {
        launch()
        press("Me")
        compose.onNodeWithContentDescription("Settings").performClick()
        settle()
    }

    private fun goal(text: String) {
        compose.onNodeWithText("Steps a day").performTextClearance()
        if (text.isNotEmpty()) compose.onNodeWithText("Steps a day").performTextInput(text)
        click("Save goal")
    }

    @Test
    fun savedGoalShowsOnTodayAndMe() {
        signUp()
        openSettings()
        goal("")
        see("Choose a goal of 1,000-100,000 steps.")
        goal("8000")
        seeNone("Choose a goal")
        assertEquals(8000, runBlocking { GroupApi.me(ctx) }.goalSteps)
        click("Back")
        compose.onNodeWithContentDescription("of 8,000 steps today", substring = true).assertExists()
        press("Today")
        compose.onAllNodesWithContentDescription("8,000 steps to go").onFirst().assertExists()
    }

    @Test
    fun autoSyncSchedulesSixHourWorkAndOffCancels() {
        signUp()
        grantHealth("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        openSettings()
        val work = { WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("vine_stride_auto_sync").get(5, TimeUnit.SECONDS) }
        val switch = { compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick().also { settle() } }
        switch()
        val on = work().single()
        assertEquals(TimeUnit.HOURS.toMillis(6), on.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(false, on.state.isFinished)
        switch()
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }

    @Test
    fun unblockThenSignOutReturnsToOnboarding() {
        val bob = Walker()
        signUp()
        runBlocking { GroupApi.block(ctx, "user", bob.id) }
        openSettings()
        see("Walker: ${bob.name}")
        compose.onNodeWithContentDescription("Unblock ${bob.name}").performScrollTo().performClick()
        settle()
        see("No blocked walkers or groups")
        seeNone(bob.name)
        click("Sign out")
        see("JOIN THE COMMUNITY GROUP")
    }
}
