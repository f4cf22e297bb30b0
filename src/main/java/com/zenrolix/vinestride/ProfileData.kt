package com.zenrolix.vinestride

// Everything the walker profile shows. The rank fields may be null.
data class ProfileData(
    val history: WalkerHistory,
    val rank: Int?,
    val change: Int?,
    val ofCount: Int,
    val series: Long? = null,
)
