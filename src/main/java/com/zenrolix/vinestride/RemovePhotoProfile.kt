/*
 * Removes the profile photo on the server, then returns the current profile with photoUrl cleared.
 */
package com.zenrolix.vinestride

import android.content.Context

class RemovePhotoProfile(private val context: Context, private val current: () -> WalkProfile) {
suspend operator fun invoke(): WalkProfile {
    GroupApi.removePhoto(context)
    return current().copy(photoUrl = null)
}
}
