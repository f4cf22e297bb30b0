/*
 * Immutable walker record; photoUrl may be null, and color can be omitted.
 */
package com.zenrolix.vinestride

data class NearWalker(
    val id: Int,
    val name: String,
    val photoUrl: String?,
    val status: String,
    val todaySteps: Long,
    val color: String = "",
)
