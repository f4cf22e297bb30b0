package com.zenrolix.vinestride

import java.time.Instant

/** A raw step count from one origin over a time span. */
data class RawSteps(val origin: String, val start: Instant, val end: Instant, val count: Long)
