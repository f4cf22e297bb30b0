/*
 * Removes a block on a SafetyTarget through GroupApi, then tells app the safety data changed and
 * clears any earlier error. The busy flag covers the call, and failures reach error through app.
 */
package com.zenrolix.vinestride

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun unblockAction(
    context: Context,
    type: String,
    target: SafetyTarget,
    app: AppState,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        // Only the target's id is sent along with type, and the other SafetyTarget fields go
        // unused here.
        GroupApi.unblock(context, type, target.id)
        app.safetyChanged()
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
