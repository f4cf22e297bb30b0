package com.zenrolix.vinestride

// One competed row, presentation-ready: everything the screen needs to render a
// line and open its detail sheet. [value] is what's measured. [gapToAbove] is
// how far this walker is behind the one ranked just above.
data class RankRow(
    val walker: GroupWalker,
    val rank: Int,
    val prevRank: Int?,
    val value: Double,
    val goal: Int,
    val goalFraction: Float,
    val streak: Int,
    val pb: Boolean,
    val spark: List<Double>?,
    val gapToAbove: Double?,
    val freezes: Int = 0,
) {
    // Null when there is no previous rank.
    val change: Int?
        get() = prevRank?.let { it - rank }
}
