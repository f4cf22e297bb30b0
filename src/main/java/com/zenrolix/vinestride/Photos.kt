/*
 * Seeds a Compose state with any cached bitmap for the resolved path, then launches a background
 * load on a cache miss, so the caller recomposes once the bitmap arrives.
 */
package com.zenrolix.vinestride

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Remembers the bitmap for a server photo path, loading it in the background.
 */
@Composable
fun rememberPhoto(photoUrl: String?): Bitmap? {
    // A blank path returns null without resolving or loading.
    if (photoUrl.isNullOrBlank()) return null
    val ctx = LocalContext.current
    val bmp = remember(photoUrl) {
        mutableStateOf(PhotoUrl.resolve(Prefs.DEFAULT_SERVER, photoUrl)?.let(PhotoLoader::cached))
    }
    LaunchedEffect(photoUrl) {
        // A failed load leaves the value null.
        if (bmp.value == null) bmp.value = PhotoLoader.load(ctx, photoUrl)
    }
    return bmp.value
}
