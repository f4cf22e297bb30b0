/*
 * Posts a challenge to the walker using the sheet's days and taunt; only after that call returns
 * does it dismiss and switch the app to the duels page.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun challengeSubmit(
    context: Context,
    walker: GroupWalker,
    onDismiss: () -> Unit,
    app: AppState,
    days: MutableState<Int>,
    taunt: MutableState<String>,
) {
    GroupApi.challenge(context, walker.name, challengeSheetDays(days), challengeSheetTaunt(taunt))
    onDismiss()
    app.page = Page.Duels
}
