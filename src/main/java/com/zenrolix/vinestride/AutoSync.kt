package com.zenrolix.vinestride

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Optional background sync while the app is closed: a unique periodic job every 6 hours that
 * runs only when a network is connected.
 */
object AutoSync {
    private const val WORK_NAME = "vine_stride_auto_sync"

    fun setEnabled(context: Context, enabled: Boolean) {
        val wm = WorkManager.getInstance(context)
        if (enabled) {
            // Fifteen minutes is the least WorkManager allows for periodic work, and 6 hours is
            // well above it.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(HcSync.AUTO_SYNC_HOURS, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // KEEP leaves a job already scheduled in place, so calling this again does not restart
            // the 6-hour period.
            wm.enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        } else {
            wm.cancelUniqueWork(WORK_NAME)
        }
    }
}
