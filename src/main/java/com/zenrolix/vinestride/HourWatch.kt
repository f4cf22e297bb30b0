package com.zenrolix.vinestride

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * The phone user's own hour watch: cumulative day totals are folded into the [Hours] rules
 * against a small ledger kept in Prefs.
 */
object HourWatch {

    // Ledger hours from yesterday onward, sorted by hour.
    @Synchronized
    fun hours(context: Context): List<HourEntry> {
        // Keys start with a yyyy-MM-dd date, so comparing the first ten characters as strings
        // orders them by day; one day back keeps yesterday's late hours visible after midnight.
        val cutoff = LocalDate.now().minusDays(1).toString()
        val map = read(Prefs(context)).hours
        return map.filterKeys { it.take(10) >= cutoff }.map { HourEntry(it.key, it.value) }.sortedBy { it.hour }
    }

    // Read-modify-write of the ledger; synchronized so concurrent ticks don't interleave.
    @Synchronized
    fun record(context: Context, total: Long, now: Long = System.currentTimeMillis()) {
        val p = Prefs(context)
        val zone = ZoneId.systemDefault()
        val before = read(p)
        // The reading's date is taken in the same zone used for spreading, so a day boundary and
        // the hour keys agree.
        val watched = Hours.watch(before, now, Instant.ofEpochMilli(now).atZone(zone).toLocalDate(), total, zone)
        // Unchanged readings skip the Prefs write, so frequent ticks with no new steps cost
        // nothing.
        if (watched != before) p.hourWatch = write(watched)
    }

    // Bad JSON falls back to an empty ledger.
    private fun read(prefs: Prefs): Watch = try {
        val j = JSONObject(prefs.hourWatch)
        val byHour = j.getJSONObject("hours")
        // Any missing field or non-numeric hour throws and lands in the empty-ledger fallback
        // below.
        val hours = byHour.keys().asSequence().associateWithTo(mutableMapOf()) { byHour.getLong(it) }
        Watch(j.getLong("at"), j.getString("date"), j.getLong("total"), hours)
    } catch (_: Throwable) {
        Watch()
    }

    private fun write(w: Watch): String =
        JSONObject()
            .put("at", w.at)
            .put("date", w.date)
            .put("total", w.total)
            .put("hours", JSONObject(w.hours))
            .toString()
}
