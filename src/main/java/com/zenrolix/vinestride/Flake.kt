/*
 * Holds one particle's x position, x and y velocities, spin and color, all immutable.
 */
package com.zenrolix.vinestride

import androidx.compose.ui.graphics.Color

internal class Flake(
    val x: Float, val vx: Float, val vy: Float, val spin: Float, val color: Color,
)
