/*
 * Holds a user's steps and km; week and totalKm default to empty and zero.
 */
package com.zenrolix.vinestride

data class TodaySummary(
    val userId: Int,
    val steps: Long,
    val km: Double,
    val week: List<DayStat> = emptyList(),
    val totalKm: Double = 0.0,
)
