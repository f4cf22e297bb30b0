package com.zenrolix.vinestride

import java.time.LocalDate

/** One member's daily history: steps and km per date, plus the member's goal. Missing days read as zero. */
data class DayLine(val id: Int, val goal: Int, val firstDay: LocalDate?, val steps: Map<LocalDate, Long>, val km: Map<LocalDate, Double>) {
  /**
   * An absent date reads as 0, so a missing day and a day with zero steps look the same.
   */
  fun steps(d: LocalDate): Long = steps[d] ?: 0L
  fun km(d: LocalDate): Double = km[d] ?: 0.0
}
