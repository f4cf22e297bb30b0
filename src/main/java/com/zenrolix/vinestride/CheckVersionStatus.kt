/*
 * Runs an update check, then reports its result through two Compose state flags.
 */
package com.zenrolix.vinestride

import androidx.compose.runtime.MutableState

suspend fun checkVersionStatus(
    app: AppState,
    failed: MutableState<Boolean>,
    checking: MutableState<Boolean>,
) {
    val found = app.checkForUpdate(true)
    // A false result from the check sets the failed flag.
    failed.value = !found
    checking.value = false
}
