/*
 * Groups a list of duels with win and loss counts.
 */
package com.zenrolix.vinestride

data class DuelList(
    val duels: List<Duel>,
    val wins: Int,
    val losses: Int,
)
