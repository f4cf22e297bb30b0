/*
 * Rechecks app state, syncs only when granted with a non-blank token, then increments
 * activityChecks.
 */
package com.zenrolix.vinestride

import androidx.compose.runtime.MutableIntState

suspend fun activityCheck(
    app: AppState,
    granted: Boolean,
    activityChecks: MutableIntState,
) {
    app.recheck()
    if (granted && app.prefs.token.isNotBlank()) app.sync()
    activityChecks.intValue++
}
