/*
 * Sends a report on a target using the current reason and details text. Success marks it sent and
 * clears details, while failure keeps the typed details and stores app's message in error. The
 * busy flag covers the whole call.
 */
package com.zenrolix.vinestride

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun reportAction(
    context: Context,
    targetType: String,
    targetId: Int,
    app: AppState,
    busy: MutableState<Boolean>,
    reason: MutableState<String>,
    details: MutableState<String>,
    sent: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        // Both texts are read when the call starts, so edits made while it is suspended are not
        // sent and are wiped by the clear on success.
        GroupApi.report(context, targetType, targetId, reason.value, details.value)
        sent.value = true
        details.value = ""
        error.value = null
    } catch (exception: CancellationException) {
        // Cancellation must reach the coroutine instead of being shown as an error.
        throw exception
    } catch (exception: Exception) {
        app.handle(exception)
        error.value = app.message(exception)
    } finally {
        busy.value = false
    }
}
