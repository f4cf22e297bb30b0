package com.zenrolix.vinestride

/** One hourly step bucket for today. */
data class HourEntry(val hour: String, val steps: Long)
