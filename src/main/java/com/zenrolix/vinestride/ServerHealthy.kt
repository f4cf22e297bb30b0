package com.zenrolix.vinestride

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * True only when the server answers its /api/health with 200 and `"ok": true`.
 * Any exception counts as "not healthy".
 */
internal suspend fun serverHealthy(server: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val (code, body) = HcSync.exchange("$server/api/health", "GET", null, null)
        // A 200 whose body lacks "ok", or whose body isn't JSON, is still unhealthy; the parse
        // error lands in the catch.
        code == 200 && JSONObject(body).optBoolean("ok", false)
    } catch (_: Exception) {
        false
    }
}
