package com.zenrolix.vinestride

import java.time.Instant

/** One member's row on a group board; defaults let a walker be built from only an id and name. */
data class GroupWalker(
    val id: Int,
    val name: String,
    val steps: Long = 0,
    val km: Double = 0.0,
    val color: String = "",
    val lastSyncAt: Instant? = null,
    val goalSteps: Int = 0,
    val photoUrl: String? = null
)
