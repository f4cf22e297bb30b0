/*
 * Holds one duel against a foe: status, optional start and end dates, taunt, both step totals and
 * winner.
 */
package com.zenrolix.vinestride

import java.time.LocalDate

data class Duel(
    val id: Int,
    val foe: DuelFoe,
    val iAmChallenger: Boolean,
    val starts: LocalDate?,
    val ends: LocalDate?,
    val status: DuelStatus,
    val taunt: String?,
    val mySteps: Long,
    val theirSteps: Long,
    val winner: Int?,
)
