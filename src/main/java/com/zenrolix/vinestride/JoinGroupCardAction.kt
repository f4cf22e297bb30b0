/*
 * Joins a group through GroupApi using the link state's current text and returns it.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun joinGroupCardAction(
  context: Context,
  link: MutableState<String>,
): WalkGroup {
  return GroupApi.join(context, link.value)
}
