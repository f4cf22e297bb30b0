/*
 * Blocks a target through GroupApi from a coroutine, driving Compose state. The busy flag covers
 * the call; success tells app the safety data changed, clears the block flag and runs onBlocked,
 * while failure puts app's message into error.
 */
package com.zenrolix.vinestride

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun blockAction(
    context: Context,
    targetType: String,
    targetId: Int,
    app: AppState,
    onBlocked: () -> Unit,
    busy: MutableState<Boolean>,
    block: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        GroupApi.block(context, targetType, targetId)
        app.safetyChanged()
        block.value = false
        onBlocked()
    } catch (exception: CancellationException) {
        // Cancellation must reach the coroutine instead of being shown as an error.
        throw exception
    } catch (exception: Exception) {
        app.handle(exception)
        error.value = app.message(exception)
    } finally {
        // Runs after success, failure or cancellation, so busy is never left set.
        busy.value = false
    }
}
