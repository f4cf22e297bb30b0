/*
 * Runs a challenge submission for the sheet: marks it busy, clears any earlier error, runs the
 * submit inside the app's guard, then clears busy.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun sendChallenge(
    app: AppState,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    walker: GroupWalker,
    onDismiss: () -> Unit,
    days: MutableState<Int>,
    taunt: MutableState<String>,
) {
    challengeSheetBusy(busy, true)
    // Clearing first keeps a retry from still showing the previous failure's message.
    challengeSheetError(error, null)
    // Failures are reported through the error state, mapped from the API status
    app.guard({ message -> challengeSheetError(error, message) }, { e -> challengeError(e.status) }) {
        challengeSubmit(context, walker, onDismiss, app, days, taunt)
    }
    challengeSheetBusy(busy, false)
}
