package com.zenrolix.vinestride

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.time.LocalDate

// Hero panel for today's steps; shows a confetti burst the first time the goal is met each day.
@Composable
private fun HeroCard(state: AppState, data: TodayData, steps: Long, miles: Double) {
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val goal = data.goal
    val met = steps >= goal
    val reducedMotion = rememberReducedMotion()
    var shownConfetti by remember { mutableStateOf(false) }
    // Keyed on met, so this reruns only when met flips; if met stays true past midnight, nothing
    // fires until it changes again.
    LaunchedEffect(met) {
        val today = LocalDate.now().toString()
        if (met && state.prefs.confettiDay != today) {
            // The day is recorded even in reduced-motion mode, so turning motion back on later
            // that day shows no confetti.
            state.prefs.confettiDay = today
            // In reduced-motion mode both the confetti and the haptic are skipped.
            if (!reducedMotion) {
                shownConfetti = true
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        }
    }
    // "+N steps" pop-up: when steps tick up, show the gain briefly, then clear it.
    var lastShown by remember { mutableStateOf<Long?>(null) }
    val gained = remember { mutableLongStateOf(0L) }
    LaunchedEffect(steps) {
        // The first value only sets the baseline, so no pop-up on first composition.
        val previous = lastShown
        lastShown = steps
        if (previous != null && steps > previous) {
            gained.longValue = steps - previous
            // A new step count cancels this wait and restarts it; 100→150 then 180 within 8 s
            // shows +30, not +80.
            delay(8000)
            gained.longValue = 0L
        }
    }
    val shape = RoundedCornerShape(24.dp)
    Box {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = Burgundy,
            contentColor = Cream,
        ) {
            heroCardContent(state, data, scope, steps, miles, gained, met)
        }
        // Confetti over the card, shown the first time the goal is met today.
        if (shownConfetti) {
            ConfettiBurst(modifier = Modifier.matchParentSize())
        }
    }
}
