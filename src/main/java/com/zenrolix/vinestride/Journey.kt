package com.zenrolix.vinestride

/**
 * A guided trip: [totalKm] long, with [stops] spread along it.
 */
data class Journey(val name: String, val totalKm: Double, val stops: List<JourneyStop>)
