package com.zenrolix.vinestride

import android.content.Context

// --- Photo handling --------------------------------------------------------

class UseGooglePhotoProfile(
    private val current: () -> WalkProfile,
    private val context: Context,
) {
/**
 * Only the photo URL changes; every other field comes from the profile read before the server
 * call.
 */
suspend operator fun invoke(): WalkProfile {
    val wp = current()
    val url = GroupApi.useGooglePhoto(context)
    return wp.copy(photoUrl = url)
}
}
