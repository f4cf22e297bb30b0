/*
 * Calls GroupApi.acceptCommunity and then has app reload, holding busy true for both steps and
 * turning any failure into a message in error.
 */
package com.zenrolix.vinestride

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun communityAcceptanceAction(
    context: Context,
    app: AppState,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        GroupApi.acceptCommunity(context)
        app.reload()
        // Cleared only after both calls succeed, so a failed reload still leaves its own message
        // showing.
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
