/*
 * Creates a group from name, makes it both the selected and invite group, then reloads and calls
 * onCreated; busy stays true throughout and any failure fills error.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun createFamilyGroup(
    context: Context,
    app: AppState,
    onCreated: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
) {
    busy.value = true; error.value = null
    try {
        val g = GroupApi.create(context, name.value)
        app.selectedGroupId = g.id   // new family group becomes active
        app.inviteGroup = g
        app.reload(); onCreated()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation isn't shown as an error.
        throw e
    } catch (e: Exception) { app.handle(e); error.value = app.message(e) } finally { busy.value = false }
}
