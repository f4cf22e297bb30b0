/*
 * Saves the edited profile while setting the busy and error states. run() tries the extras save,
 * falls back to the name-and-bio save when app.profileUnavailable accepts the error, then stores
 * the goal-merged result, records the name, reloads and closes the editor. Failures other than
 * cancellation go to app.handle and error, and busy is cleared in every case.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

class SaveProfileTask(
    private val context: Context,
    private val app: AppState,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val me: WalkProfile,
    private val name: MutableState<String>,
    private val bio: MutableState<String>,
    private val status: MutableState<String>,
    private val extras: Boolean,
    private val city: MutableState<String>,
    private val near: MutableState<Boolean>,
) {
/** Save the name + bio (and, with extras, status/city/discoverability). */
suspend fun run() {
    busy.value = true
    error.value = null
    try {
        // Keep the current goal when the saved profile comes back without one.
        fun WalkProfile.mergeGoal(): WalkProfile =
            copy(goalSteps = goalSteps.takeIf { it > 0 } ?: me.goalSteps)
        val profile = try {
            // Extras are sent only when enabled and changed from me, else null. Discoverable is
            // near and a non-blank city, so near with a blank city sends false if me was
            // discoverable.
            GroupApi.saveProfileExtras(
                context, name.value, bio.value,
                status = if (extras && status.value.trim() != me.status) status.value.trim() else null,
                city = if (extras && city.value.trim() != me.city) city.value.trim() else null,
                discoverable = if (extras && (near.value && city.value.isNotBlank()) != me.discoverable) (near.value && city.value.isNotBlank()) else null,
            )
        } catch (e: ApiError) {
            if (!app.profileUnavailable(e)) throw e
            GroupApi.saveProfile(context, name.value, bio.value)
        }
        app.me = Load.Ready(profile.mergeGoal())
        app.prefs.userName = profile.name
        app.reload()
        app.closeEditProfile()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not shown as an error.
        throw e
    } catch (e: Exception) {
        app.handle(e); error.value = app.message(e)
    } finally { busy.value = false }
}
}
