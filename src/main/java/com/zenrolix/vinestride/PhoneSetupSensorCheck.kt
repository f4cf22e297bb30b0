/*
 * Rechecks app state, then increments sensorChecks to mark completion.
 */
package com.zenrolix.vinestride

import androidx.compose.runtime.MutableIntState

suspend fun sensorCheck(app: AppState, sensorChecks: MutableIntState) {
    app.recheck()
    sensorChecks.intValue++
}
