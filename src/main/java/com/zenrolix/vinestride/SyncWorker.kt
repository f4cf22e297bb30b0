/*
 * Runs one background sync for WorkManager: it checks HcSync permission, syncs, and calls Notifier
 * on success. Errors become a retry or a failure.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** Background sync run by WorkManager. Fails straight away when background sync isn't allowed. */
class SyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        if (!HcSync.canSyncInBackground(applicationContext)) return Result.failure()
        return when (val result = HcSync.syncNow(applicationContext, background = true)) {
            is SyncResult.Success -> {
                Notifier.afterSync(applicationContext)
                Result.success()
            }
            is SyncResult.Error -> {
                // Only transient errors retry, while runAttemptCount is 0 to 2; a transient error
                // on attempt 3 fails.
                if (result.transient && runAttemptCount < 3) Result.retry() else Result.failure()
            }
        }
    }
}
