/*
 * Turns on auto sync when background health-data reading is already allowed; otherwise it asks for
 * that permission.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

suspend fun enableBackgroundSync(
    context: Context,
    app: AppState,
    backgroundLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
) {
    if (HcSync.hasBackgroundPermission(context)) {
        app.updateAutoSync(true)
    } else {
        // Auto sync is not changed on this path.
        backgroundLauncher.launch(setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"))
    }
}
