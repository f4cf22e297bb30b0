/*
 * One date's step total, with km nullable when no distance is known.
 */
package com.zenrolix.vinestride

import java.time.LocalDate

data class HcDay(val date: LocalDate, val steps: Long, val km: Double?)
