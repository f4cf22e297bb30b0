/*
 * Sends an answer action for a duel, then refetches every duel into the shared screen state.
 */
package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun answerDuelRefresh(
    context: Context,
    duel: Duel,
    action: String,
    fresh: MutableState<DuelList?>,
) {
    GroupApi.answerDuel(context, duel.id, action)
    duelsScreenFresh(fresh, GroupApi.duels(context))
}
