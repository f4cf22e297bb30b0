package com.zenrolix.vinestride

import android.content.Context
import android.net.Uri

/** Encodes the picked image into the bytes that get uploaded. */
class EncodePhotoBytes(private val context: Context, private val uri: Uri) {
/**
 * Runs on the caller's dispatcher, and the upload task moves it to Dispatchers.Default.
 */
suspend operator fun invoke(): ByteArray = PhotoCodec.encode(context, uri)
}
