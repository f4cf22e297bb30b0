/*
 * Holds a profile's id, name and bio, plus optional fields defaulting to empty strings, zero,
 * false or a null photo URL.
 */
package com.zenrolix.vinestride

data class WalkProfile(
    val id: Int,
    val name: String,
    val bio: String,
    val color: String = "",
    val goalSteps: Int = 0,
    val status: String = "",
    val city: String = "",
    val discoverable: Boolean = false,
    val photoUrl: String? = null,
    val hasGooglePhoto: Boolean = false,
    val profileKnown: Boolean = false,
    val communityAccepted: Boolean = false
)
