/*
 * Drives Settings from the Me tab. It saves a step goal and sees it on Today and Me, and turns
 * auto-sync on and off as periodic WorkManager work with a single notification request. It
 * connects Health Connect through a shadowed permission result and syncs, and it unblocks a walker
 * and signs out.
 */
package com.zenrolix.vinestride

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.health.connect.client.PermissionController
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

class SettingsTest : AppTest() {
    /**
     * Settings opens from the Me tab's Settings icon, so each test launches the app first.
     */
    private fun openSettings() {
        launch()
        press("Me")
        compose.onNodeWithContentDescription("Settings").performClick()
        settle()
    }

    /**
     * goal clears the field, types only when the text is non-empty, and saves, so an empty text
     * hits the range error.
     */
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
        // The saved goal reaches the server profile, not only the screen.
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
        // Reads the unique work by name, waiting up to five seconds on the future.
        val work = { WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("vine_stride_auto_sync").get(5, TimeUnit.SECONDS) }
        // The first toggle on the screen is the one flipped each time.
        val switch = { compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick().also { settle() } }
        // Reads the last permission request Robolectric recorded on the activity, or null if there
        // was none.
        val asked = { var last: ShadowActivity.PermissionsRequest? = null; scenario.onActivity { last = shadowOf(it).lastRequestedPermission }; last }
        switch()
        val on = work().single()
        // Turning the switch on enqueues work that repeats every six hours and is not yet
        // finished.
        assertEquals(TimeUnit.HOURS.toMillis(6), on.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(false, on.state.isFinished)
        // Notifications, on by default, are asked for once, with auto-sync.
        val notify = asked()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), notify?.requestedPermissions?.toList())
        switch()
        // Turning it off cancels that same unique work.
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
        switch()
        // Switching on again makes no new request, so the last request is still the same object.
        assertSame(notify, asked())
    }

    @Test
    fun connectChipOpensSettingsWhereGrantingLetsItSync() {
        signUp()
        // The steps exist before access is granted, so only the later sync can upload them.
        insertSteps("com.sec.android.app.shealth", ago(30), ago(20), 2000)
        launch()
        said("Health Connect is not connected").performClick()
        settle()
        scrollTap("Connect Health Connect")
        scenario.onActivity {
            // The Connect button starts the permission request for a result. The test grants
            // access through the shadow, then replies with RESULT_OK and the granted permissions
            // in the extra.
            val asked = shadowOf(it).nextStartedActivityForResult
            grantHealth()
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK,
                Intent().putExtra(PermissionController.EXTRA_GRANTED, HcSync.REQUIRED_PERMISSIONS.toTypedArray()))
        }
        settle()
        see("Connected · steps and distance")
        click("Back")
        said("Tap to sync now").performClick()
        settle()
        said("Synced")
        // After the tapped sync, the server summary holds the inserted 2000 steps.
        assertEquals(2000L, runBlocking { GroupApi.summary(ctx) }.steps)
    }

    @Test
    fun unblockThenSignOutReturnsToOnboarding() {
        val bob = Walker()
        signUp()
        // Blocking bob through the API puts him in Settings' blocked list.
        runBlocking { GroupApi.block(ctx, "user", bob.id) }
        openSettings()
        see("Walker: ${bob.name}")
        compose.onNodeWithContentDescription("Unblock ${bob.name}").performScrollTo().performClick()
        settle()
        see("No blocked walkers or groups")
        seeNone(bob.name)
        click("Sign out")
        // Signing out returns to the onboarding invite screen.
        see("JOIN THE COMMUNITY GROUP")
    }
}
