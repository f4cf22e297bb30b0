/*
 * Removes a walker from a group, then reloads app state. Other failures go to app.handle and fill
 * removeError, while cancellation propagates.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun removeMemberAction(
  context: Context,
  group: WalkGroup,
  w: GroupWalker,
  app: AppState,
  removeError: MutableState<String?>,
) {
  try {
    GroupApi.removeMember(context, group.id, w.id)
    app.reload()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    app.handle(e)
    removeError.value = app.message(e)
  }
}
