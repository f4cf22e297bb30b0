/*
 * Bundles lists of walkers and groups with a city that may be null.
 */
package com.zenrolix.vinestride

data class Nearby(
    val city: String?,
    val walkers: List<NearWalker>,
    val groups: List<NearGroup>,
)
