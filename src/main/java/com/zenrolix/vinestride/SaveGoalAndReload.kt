package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun saveGoalAndReload(
    context: Context,
    app: AppState,
    busy: MutableState<Boolean>,
    goal: MutableIntState,
    error: MutableState<String?>,
) {
    // Busy stays true across the save and reload; finally always clears it, even on failure.
    busy.value = true
    try {
        val saved = GroupApi.saveGoal(context, goal.intValue)
        // Keep the entered goal when the saved profile has no positive goal.
        val resolvedGoal = saved.goalSteps.takeIf { it > 0 } ?: goal.intValue
        // Stores the profile with the resolved goal so me and goal agree, e.g. saved 0 and entered
        // 8000 gives 8000.
        app.me = Load.Ready(saved.copy(goalSteps = resolvedGoal))
        app.goal = resolvedGoal
        app.reload()
        error.value = null
    } catch (e: CancellationException) {
        // Cancellation must reach the coroutine instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        // On failure the entered goal stays in place and the error shows the mapped message.
        app.handle(e)
        error.value = app.message(e)
    } finally {
        busy.value = false
    }
}
