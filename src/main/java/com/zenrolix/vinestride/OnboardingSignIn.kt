/*
 * Signs in, or registers when signIn is false, from onboarding, raising busy for the whole call
 * and clearing the passcode, pending invite and notice before onDone on success.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun signInFromOnboarding(context: Context, link: String, signIn: Boolean, app: AppState, onDone: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String?>, name: MutableState<String>, passcode: MutableState<String>, communityAccepted: MutableState<Boolean>) {
    busy.value = true
    error.value = null
    try {
        GroupApi.signIn(context, name.value, passcode.value, link, register = !signIn, communityAccepted = communityAccepted.value)
        passcode.value = ""
        app.pendingInvite = ""
        app.notice = null
        onDone()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is never shown as an error.
        throw e
    } catch (e: Exception) {
        val message = app.message(e)
        // A 409 status gets an extra hint to sign in instead.
        error.value = if (e is ApiError && e.status == 409) "$message. If that's you, sign in instead." else message
    } finally {
        busy.value = false
    }
}
