/*
 * Saves a group's open flag and city, then reloads app state and closes. busy stays true until the
 * call finishes either way.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun saveGroupSettingsAction(
  context: Context,
  group: WalkGroup,
  canOpen: Boolean,
  app: AppState,
  onClose: () -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  open: MutableState<Boolean>,
  city: MutableState<String>,
) {
  busy.value = true
  error.value = null
  try {
    // Open is sent as true only when canOpen allows it: open=true with canOpen=false sends false.
    val nextOpen = open.value && canOpen
    GroupApi.groupSettings(context, group.id, nextOpen, city.value)
    app.reload()
    onClose()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    if (app.profileUnavailable(e)) onClose() else error.value = app.message(e)
  } finally {
    busy.value = false
  }
}
