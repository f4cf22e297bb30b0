package com.zenrolix.vinestride

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * POSTs a batch (and any per-hour points) to the server and returns its response body,
 * or "ok" when the body is blank. Throws [ApiError] (with the HTTP status) on a non-2xx reply.
 */
internal suspend fun postEntries(
    entries: List<DayEntry>, server: String, token: String, hours: List<HourEntry>,
): String = withContext(Dispatchers.IO) {
    val json = buildPayload(entries, hours).toString()
    val (code, text) = HcSync.exchange("$server/api/ingest", "POST", token, json)
    // Any status outside 200..299 becomes an ApiError carrying the code; a blank error body shows
    // as "(no body)".
    if (code !in 200..299) {
        throw ApiError(code, "HTTP $code: ${text.ifBlank { "(no body)" }}")
    }
    text.ifBlank { "ok" }
}

/** The upload body: {"entries": [...]} plus "hours" when there are hourly points. */
internal fun buildPayload(entries: List<DayEntry>, hours: List<HourEntry>): JSONObject {
    // Each entry becomes {"date", "steps"}, with "distanceKm" added only when known; the date uses
    // LocalDate's ISO text, e.g. 2024-03-05.
    val arr = JSONArray()
    for (e in entries) {
        val o = JSONObject().put("date", e.date.toString()).put("steps", e.steps)
        e.distanceKm?.let { o.put("distanceKm", it) }   // omitted when unknown, never sent as null
        arr.put(o)
    }
    val body = JSONObject().put("entries", arr)
    // The "hours" key is left out entirely when there are no hourly points, rather than sent as an
    // empty array.
    if (hours.isNotEmpty()) {
        val harr = JSONArray()
        for (h in hours) harr.put(JSONObject().put("hour", h.hour).put("steps", h.steps))
        body.put("hours", harr)
    }
    return body
}

/** The first of [keys] found in a JSON reply, else the reply itself ("ok" when blank). */
internal fun extractEcho(response: String, vararg keys: String): String {
    val json = runCatching { JSONObject(response) }.getOrNull()
    return keys.firstNotNullOfOrNull { key -> json?.takeIf { it.has(key) && !it.isNull(key) }?.get(key)?.toString() }
        ?: response.ifBlank { "ok" }
}
