package com.zenrolix.vinestride

/**
 * Where you are on a [Journey]: km covered, unlocked stops, the current and next stop, and the
 * fraction of the trip done.
 */
data class JourneyProgress(
    val km: Double,
    val totalKm: Double,
    val unlocked: Int,
    val stopCount: Int,
    val current: JourneyStop?,
    val next: JourneyStop?,
    val kmToNext: Double,
    val fraction: Float,
)
