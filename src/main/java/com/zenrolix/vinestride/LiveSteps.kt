package com.zenrolix.vinestride

/** A day's total together with the time it was taken, if known. */
data class LiveSteps(val total: DayTotal, val asOf: Long?)
