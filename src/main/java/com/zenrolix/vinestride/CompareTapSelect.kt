package com.zenrolix.vinestride

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** Tap to jump the scrubber — [detectDragSelect]'s complement, same `size` fraction. */
suspend fun PointerInputScope.detectTapSelect(onSelect: (Int) -> Unit, n: Int) {
  detectTapGestures { offset ->
    val left = 16.dp.toPx()
    // Outside the 16dp insets frac drops below 0 or above 1; the clamp below keeps the index in
    // range.
    val frac = (offset.x - left) / (size.width - 32.dp.toPx())
    // Adding 0.5 before truncating rounds to the nearest point, e.g. n=5, frac 0.6: 0.6*4+0.5 =
    // 2.9, giving index 2.
    onSelect((frac * (n - 1) + 0.5f).toInt().coerceIn(0, n - 1))
  }
}
