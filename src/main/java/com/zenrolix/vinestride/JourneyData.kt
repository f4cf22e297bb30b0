package com.zenrolix.vinestride

/** A journey plus your km toward it. */
data class JourneyData(val journey: Journey, val km: Double)
