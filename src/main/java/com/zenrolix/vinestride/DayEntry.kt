package com.zenrolix.vinestride

import java.time.LocalDate

/** One day's totals: steps and, if known, the distance in km. */
data class DayEntry(val date: LocalDate, val steps: Long, val distanceKm: Double?)
