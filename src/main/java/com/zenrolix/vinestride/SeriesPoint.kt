/*
 * One point holding steps; km and days default to zero if omitted.
 */
package com.zenrolix.vinestride

data class SeriesPoint(val t: String, val steps: Long, val km: Double = 0.0, val days: Int = 0)
