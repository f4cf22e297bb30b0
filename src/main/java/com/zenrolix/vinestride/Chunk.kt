package com.zenrolix.vinestride

import java.time.LocalDate

/** A half-open date range [start, endExclusive). */
data class Chunk(val start: LocalDate, val endExclusive: LocalDate)
