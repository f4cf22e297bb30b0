/*
 * Five UI states for a backfill; Running carries display text and a progress fraction.
 */
package com.zenrolix.vinestride

sealed interface BackfillUi {
    data class Done(val text: String) : BackfillUi
    data object Limited : BackfillUi
    data object Idle : BackfillUi
    data class Running(val text: String, val fraction: Float) : BackfillUi
    data class Paused(val message: String) : BackfillUi
}
