package com.zenrolix.vinestride

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** Horizontal drag → scrubber index, as a fraction of the chart's full `size` minus a 16dp inset on each side. */
suspend fun PointerInputScope.detectDragSelect(onSelect: (Int) -> Unit, n: Int) {
  detectHorizontalDragGestures { change, _ ->
    val left = 16.dp.toPx()
    // Touches in the insets give frac below 0 or above 1, and the line below clamps them to the
    // first or last index.
    val frac = (change.position.x - left) / (size.width - 32.dp.toPx())
    // Same rounding as the tap: frac 0.9 with n=5 gives 4.1, so index 4.
    onSelect((frac * (n - 1) + 0.5f).toInt().coerceIn(0, n - 1))
  }
}
