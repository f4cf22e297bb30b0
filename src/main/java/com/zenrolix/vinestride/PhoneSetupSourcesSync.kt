/*
 * Runs a sync, stores whatever it returns in syncFailed, then increments syncDone to mark
 * completion.
 */
package com.zenrolix.vinestride

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun sourcesSync(
    app: AppState,
    syncFailed: MutableState<String?>,
    syncDone: MutableIntState,
) {
    syncFailed.value = app.sync()
    syncDone.intValue++
}
