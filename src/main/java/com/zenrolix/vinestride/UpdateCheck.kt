package com.zenrolix.vinestride

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks the server's /downloads/latest.json for a newer release.
 */
object UpdateCheck {

    /** Returns info about the server's current build, or null if none is
     *  published, the fetch fails, or the download URL is not trusted. */
    suspend fun fetch(): UpdateInfo? {
        return withContext(Dispatchers.IO) {
            try {
                val conn = URL("${Prefs.DEFAULT_SERVER}/downloads/latest.json").openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    // A redirect could lead to another host, so any 3xx is treated as a failure by
                    // the status check below.
                    conn.instanceFollowRedirects = false
                    if (conn.responseCode != 200) return@withContext null
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val j = JSONObject(body)
                    val info = UpdateInfo(
                        versionCode = j.getInt("versionCode"),
                        versionName = j.getString("versionName"),
                        url = j.getString("url")
                    )
                    // Even a valid response is dropped unless its download link passes trusted(),
                    // so the server alone cannot point clients at another host.
                    if (!trusted(info.url)) return@withContext null
                    info
                } finally {
                    conn.disconnect()
                }
            } catch (e: CancellationException) {
                // Re-throw so the cancellation propagates.
                throw e
            } catch (e: Exception) {
                // Missing keys or malformed JSON also land here, giving null.
                null  // offline / server down — just don't show an update
            }
        }
    }

    /** The download URL must use https and point at the update host. */
    fun trusted(url: String) = try {
        // A malformed URL throws here and is caught below, so it counts as untrusted rather than
        // crashing.
        val u = URI(url)
        // Host is compared exactly, so a subdomain or a plain http link is rejected.
        u.scheme == "https" && u.host == URI("https://updates.example").host
    } catch (_: Throwable) { false }
}
