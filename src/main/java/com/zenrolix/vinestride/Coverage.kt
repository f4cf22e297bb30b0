package com.zenrolix.vinestride

import java.time.Instant
import java.time.LocalDate

/** Data coverage: the earliest day we hold and when we last synced.*/
data class Coverage(val firstDay: LocalDate?, val lastSyncAt: Instant?)
