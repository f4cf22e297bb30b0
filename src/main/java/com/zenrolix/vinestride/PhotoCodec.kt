/*
 * Turns a picked image into WebP bytes. encode decodes it downsampled, undoes EXIF rotation and
 * scales to PhotoRules' size, then webp compresses through PhotoRules' quality steps until the
 * output fits MAX_BYTES. Every size and quality limit comes from PhotoRules. The Uri is opened up
 * to three times, so it must stay readable across repeated opens.
 */
package com.zenrolix.vinestride

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build

import java.io.ByteArrayOutputStream

object PhotoCodec {

    /**
     * Reads a picked image, rotates it per its EXIF orientation, scales it with PhotoRules,
     * and encodes it to bytes. The decode is two-pass: bounds first, then a downsampled read.
     */
    fun encode(context: Context, uri: Uri): ByteArray {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A null stream or undecodable data leaves outWidth and outHeight non-positive, so the
        // require below throws IllegalArgumentException.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "That file is not a picture." }

        val sample = BitmapFactory.Options().apply {
            inSampleSize = PhotoRules.sampleSize(bounds.outWidth, bounds.outHeight)
        }
        // Second open of the Uri. An inSampleSize of 4 would decode a 4000x3000 picture as
        // 1000x750, which saves memory before rotating and scaling.
        var bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, sample)
        } ?: error("That file is not a picture.")

        // A missing or unreadable EXIF block leaves the picture unrotated.
        val degrees = runCatching {
            resolver.openInputStream(uri)?.use { input ->
                when (ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        }.getOrNull() ?: 0f
        if (degrees != 0f) {
            val matrix = Matrix().apply { postRotate(degrees) }
            // For 90 or 270 degrees this swaps width and height, which is why scaledSize runs only
            // after rotation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        val (width, height) = PhotoRules.scaledSize(bitmap.width, bitmap.height)
        // Skipped when PhotoRules keeps the current size, which avoids an extra bitmap copy.
        if (width != bitmap.width || height != bitmap.height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        return webp(bitmap)
    }

    fun webp(bitmap: Bitmap): ByteArray {
        // WEBP_LOSSY exists only from API 30. PhotoRules decides from the SDK level, and the
        // deprecated WEBP constant is used otherwise.
        val format = if (PhotoRules.useLossyWebp(Build.VERSION.SDK_INT)) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        }
        // Stays empty if qualitySteps is empty. If no step fits, the last step's oversized bytes
        // are returned.
        var last = ByteArray(0)
        for (quality in PhotoRules.qualitySteps) {
            val out = ByteArrayOutputStream()
            bitmap.compress(format, quality, out)
            last = out.toByteArray()
            // Stop at the first quality that fits in 300 KiB.
            if (last.size <= PhotoRules.MAX_BYTES) break
        }
        return last
    }
}
