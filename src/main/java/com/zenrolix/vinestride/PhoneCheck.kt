package com.zenrolix.vinestride

/** Result of a phone check: per-source steps, today's sensor count and two flags. */
data class PhoneCheck(
    val sources: List<SourceSteps>,
    val sensorToday: Long,
    val fallbackNeeded: Boolean,
    val batteryUnrestricted: Boolean,
)
