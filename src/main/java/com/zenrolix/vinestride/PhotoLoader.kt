package com.zenrolix.vinestride

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Memory cache + fetcher for server photos. Turns a photo path into a URL on the
 * configured server and hands it the session token when the URL is on that server.
 */
object PhotoLoader {

    /** ~1/16 of the heap, capped at 24MB. */
    private val cache = object : LruCache<String, Bitmap>(
        minOf((Runtime.getRuntime().maxMemory() / 16).toInt(), 24 * 1024 * 1024)
    ) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    private val failed = HashMap<String, Long>()

    fun cached(url: String): Bitmap? = cache.get(url)

    /** Loads off the main thread, caches, returns null quietly on any failure. */
    suspend fun load(context: Context, photoUrl: String?): Bitmap? {
        val url = PhotoUrl.resolve(Prefs.DEFAULT_SERVER, photoUrl) ?: return null
        cache.get(url)?.let { return it }

        // Don't hammer a URL that just failed; retry after 30s.
        synchronized(failed) {
            failed[url]?.let { if (System.currentTimeMillis() - it < 30_000) return null }
        }

        val bmp = withContext(Dispatchers.IO) {
            runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 20_000
                    conn.instanceFollowRedirects = false
                    if (PhotoUrl.sendsToken(Prefs.DEFAULT_SERVER, url)) {
                        conn.setRequestProperty("Authorization", "Bearer ${Prefs(context).token}")
                    }
                    if (conn.responseCode !in 200..299) return@runCatching null
                    val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                    conn.inputStream.use { BitmapFactory.decodeStream(it, null, opts) }
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
        }

        if (bmp != null) cache.put(url, bmp)
        else synchronized(failed) { failed[url] = System.currentTimeMillis() }
        return bmp
    }

    /** Seeds the cache from already available image bytes, avoiding a download. */
    fun prime(photoUrl: String?, bytes: ByteArray) {
        val url = PhotoUrl.resolve(Prefs.DEFAULT_SERVER, photoUrl) ?: return
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { cache.put(url, it) }
    }

    fun clear() {
        cache.evictAll()
        synchronized(failed) { failed.clear() }
    }
}
