/*
 * Joins an open nearby group and marks its id in joining until the call ends. On success it
 * selects the group, prunes it from the nearby list and reloads app state. On failure it shows an
 * error unless the profile is unavailable.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun joinOpenNearGroupAction(
  nearGroup: NearGroup,
  context: Context,
  app: AppState,
  joining: MutableState<Int?>,
  error: MutableState<String?>,
  near: MutableState<Nearby?>,
) {
  joining.value = nearGroup.id
  error.value = null
  try {
    val group = GroupApi.joinOpen(context, nearGroup.id)
    // Select it, and drop the now-joined group from the list.
    app.selectedGroupId = group?.id ?: nearGroup.id
    near.value =
      near.value?.let { nearby ->
        nearby.copy(groups = nearby.groups.filterNot { it.id == nearGroup.id })
      }
    app.reload()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    if (!app.profileUnavailable(e)) error.value = app.message(e)
  } finally {
    joining.value = null
  }
}
