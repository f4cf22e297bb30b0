/*
 * Runs a sync and publishes its failure message; done is true only when that message is null.
 */
package com.zenrolix.vinestride

import androidx.compose.runtime.MutableState

suspend fun syncSourceStatus(
    app: AppState,
    error: MutableState<String?>,
    done: MutableState<Boolean>,
) {
    val failure = app.sync()
    error.value = failure
    done.value = failure == null
}
