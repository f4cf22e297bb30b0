/*
 * Encodes the picked image on the Default dispatcher and uploads it. Primes the photo loader with
 * the bytes under the returned URL, then returns the current profile with that URL.
 */
package com.zenrolix.vinestride

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadPhotoProfile(private val context: Context, private val current: () -> WalkProfile, private val uri: Uri) {
suspend operator fun invoke(): WalkProfile {
    val bytes = withContext(Dispatchers.Default) {
        EncodePhotoBytes(context, uri).invoke()
    }
    val url = GroupApi.uploadPhoto(context, bytes)
    // Seed the loader with the uploaded bytes under the new URL.
    PhotoLoader.prime(url, bytes)
    return current().copy(photoUrl = url)
}
}
