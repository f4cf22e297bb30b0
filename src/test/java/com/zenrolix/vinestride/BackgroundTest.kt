/*
 * Runs SyncWorker as WorkManager starts it and checks both its upload and its goal notification.
 * runWorker enqueues a one-time request and polls its state, settling between polls, until it
 * finishes. goalNotices filters the shadow NotificationManager by title. The tests cover a goal
 * notice posted once per day, failure without background health read access, and a quiet success
 * without the notification permission.
 */
package com.zenrolix.vinestride

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackgroundTest : AppTest() {
    /**
     * A getter, so the shadow is looked up each time it is used rather than at construction.
     */
    private val notices get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /** One run of the background sync as WorkManager starts it. */
    private fun runWorker(): WorkInfo.State {
        val request = OneTimeWorkRequestBuilder<SyncWorker>().build()
        val wm = WorkManager.getInstance(ctx)
        wm.enqueue(request)
        // Polls at most 50 times, settling between polls; a worker that never finishes fails the
        // test with an error instead of hanging.
        repeat(50) {
            val state = wm.getWorkInfoById(request.id).get()!!.state
            if (state.isFinished) return state
            settle(200)
        }
        error("SyncWorker did not finish")
    }

    private fun goalNotices() = notices.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "Goal reached" }

    @Test
    fun workerSyncsAndNotifiesGoalReachedOncePerDay() {
        signUp()
        grantHealth("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        insertSteps("com.sec.android.app.shealth", ago(120), ago(60), 12_000)
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals(12_000L, runBlocking { GroupApi.summary(ctx) }.steps)
        // 12,000 passes the 10,000-step goal, and single() demands exactly one notice titled Goal
        // reached.
        assertEquals("12,000 steps today: your 10,000-step goal is done.",
            goalNotices().single().extras.getString(Notification.EXTRA_TEXT))
        // A second sync the same day stays quiet.
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals(0, goalNotices().size)
    }

    @Test
    fun workerFailsWithoutBackgroundAccessAndNotifierStaysQuietWithoutPermission() {
        signUp()
        grantHealth()
        insertSteps("com.sec.android.app.shealth", ago(120), ago(60), 12_000)
        // Only the base health grant: without background read the worker fails and the server
        // still shows 0 steps.
        assertEquals(WorkInfo.State.FAILED, runWorker())
        assertEquals(0L, runBlocking { GroupApi.summary(ctx) }.steps)
        // With background access but no notification permission, the sync runs and nothing is posted.
        grantHealth("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals(12_000L, runBlocking { GroupApi.summary(ctx) }.steps)
        // Counts every notification, not just goal notices, so nothing at all may be posted.
        assertEquals(0, notices.allNotifications.size)
    }
}
