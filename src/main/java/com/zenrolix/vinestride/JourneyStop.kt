package com.zenrolix.vinestride

/** One stop on a [Journey], at a given route-km. */
data class JourneyStop(val km: Double, val title: String, val note: String, val coach: String)
