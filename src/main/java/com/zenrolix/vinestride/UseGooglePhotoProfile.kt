package com.zenrolix.vinestride

import android.content.Context

// --- Photo handling --------------------------------------------------------

class UseGooglePhotoProfile(
    private val current: () -> WalkProfile,
    private val context: Context,
) {
/**
 * Only the photo URL changes; every other field comes from the profile read after the server
 * call, so edits saved meanwhile stay.
 */
suspend operator fun invoke(): WalkProfile {
    val url = GroupApi.useGooglePhoto(context)
    val wp = current()
    return wp.copy(photoUrl = url)
}
}
