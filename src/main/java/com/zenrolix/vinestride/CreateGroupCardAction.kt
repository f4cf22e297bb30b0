/*
 * Creates a group through GroupApi from the name state's current text and returns it.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun createGroupCardAction(
  context: Context,
  newName: MutableState<String>,
): WalkGroup {
  return GroupApi.create(context, newName.value)
}
