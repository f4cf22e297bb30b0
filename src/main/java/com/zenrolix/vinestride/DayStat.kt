package com.zenrolix.vinestride

import java.time.LocalDate

/** One day's stat for a Day-compare member: steps plus the distance, in kilometres. */
data class DayStat(val date: LocalDate, val steps: Long, val km: Double)
