/*
 * Holds one member's chart series: identity, colour, step goal, optional coverage and points.
 */
package com.zenrolix.vinestride

data class MemberSeries(
    val userId: Int,
    val name: String,
    val color: String,
    val goalSteps: Int,
    val coverage: Coverage?,
    val points: List<SeriesPoint>,
    val photoUrl: String? = null
)
